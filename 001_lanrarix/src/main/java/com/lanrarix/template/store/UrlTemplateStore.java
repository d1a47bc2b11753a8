/*
 * Reads template streams from URLs formed by joining a root URL and a template name, and opens
 * output files on the local disk below the root URL's path, refusing any path that resolves
 * outside it.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.UserContext;
import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UrlTemplateStore
{
  private URL rootUrl;

  public UrlTemplateStore(URL baseUrl)
  {
    this.rootUrl = baseUrl;
  }

  public InputStream getTemplate(TemplateIdentifier templateInfo, UserContext userContext)
      throws IOException
  {
    // Joins with a single slash, so root R and name a.odt give R/a.odt; the name is inserted
    // without URL encoding.
    URL theUrl = new URL(rootUrl + "/" + templateInfo.getName());
    return theUrl.openStream();
  }

  public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateInfo, UserContext userContext)
      throws IOException
  {
    return null;
  }

  public TemplateIdentifier storeTemplate(TemplateIdentifier templateInfo, InputStream instream, UserContext userContext)
      throws IOException, TemplateParseException
  {
    return null;
  }

  public InputStream getOriginalTemplate(TemplateIdentifier templateInfo)
      throws IOException
  {
    // Same URL as the working template with .orig appended, for example R/a.odt.orig.
    return new URL(rootUrl + "/" + templateInfo.getName() + ".orig").openStream();
  }

  public InputStream getOriginalTemplate(TemplateIdentifier templateInfo, UserContext userContext)
      throws IOException
  {
    return null;
  }

  public TemplateIdentifier[] getTemplates(UserContext userContext)
      throws IOException
  {
    return null;
  }

  /**
   * Builds user name, topic and template name below the root URL's path; if a .. segment in them
   * escapes the root, resolveBelowRoot throws IOException before any file is created.
   */
  public OutputStream createOutputStream(TemplateIdentifier templateInfo, UserContext userContext)
      throws IOException
  {
    // writes to a local file below the path part of the root URL
    return new FileOutputStream(resolveBelowRoot(rootUrl.getFile(), userContext.getName() + "/" + userContext.getTopic() + "/" + templateInfo.getName()));
  }

  private static File resolveBelowRoot(String rootPath, String relativePath)
      throws IOException
  {
    File target = new File(rootPath + "/" + relativePath);
    // Canonical paths resolve .. segments and symbolic links, so root /srv/t with relative path
    // ../x resolves to /srv/x and is rejected.
    String basePath = new File(rootPath + "/").getCanonicalPath();
    // The trailing separator stops a sibling such as /srv/tx from passing as a child of /srv/t.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!target.getCanonicalPath().startsWith(prefix))
    {
      throw new IOException("Template path is outside the store location: " + relativePath);
    }
    return target;
  }
}
