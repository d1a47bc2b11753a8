/*
 * Wraps another template store so that working templates are kept gzip-compressed. storeTemplate
 * compresses the working source into a temporary file and hands the delegate a stream over that
 * file, while getTemplate wraps the delegate's template in a view that decompresses on read.
 * Original templates, thumbnails and analyses are passed on unchanged, and every other operation
 * goes straight to the delegate. A store written through this wrapper must also be read through
 * it, since the delegate holds only compressed working bytes.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Decorates a conventional template store to compress (using GZip) the content of the template that
 * is stored.
 * 
 */
public class CompressingTemplateStore implements TemplateStore {
  private TemplateStore delegateStore;

  public CompressingTemplateStore(TemplateStore delegateStore) {
    this.delegateStore = delegateStore;
  }

  public Template getTemplate(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException, TemplateStoreException {
    Template t = delegateStore.getTemplate(templateId);
    // The wrapper inflates lazily, each time getInputStream is called; callers must call cleanup
    // on it so that the inflaters it opened and the delegate template are released.
    return new InflaterTemplate(t);
  }

  public TemplateDetails storeTemplate(TemplateIdentifier templateId,
      InputStream origTemplateSource, Long origTemplateLastModified,
      InputStream workingTemplateSource, TemplateAnalysis analysis, InputStream thumbnail,
      boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
      String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides)
      throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
    // compress the working template into a temporary file before handing it to the delegate

    File tmpFile = FileUtilities.createTempFile("dm_cts", "tmp");
    TemplateDetails details = null;
    GZIPOutputStream outStream = null;
    InputStream zippedWorkingSource = null;
    try {
      outStream = new GZIPOutputStream(new FileOutputStream(tmpFile));
      FileUtilities.streamOut(workingTemplateSource, outStream, new byte[8192]);
      // Closing here, before the file is reopened, finishes the gzip stream and writes its
      // trailer; reading the file while the compressor is still open would give the delegate a
      // truncated archive.
      outStream.close();
      zippedWorkingSource = new FileInputStream(tmpFile);

      details =
          delegateStore.storeTemplate(templateId, origTemplateSource, origTemplateLastModified,
              zippedWorkingSource, analysis, thumbnail, overwrite, templateErrorsFatal,
              plainTextFieldPrefix, plainTextFieldSuffix, allowPaddedFields, propertyOverrides);
    } finally {
      // Closes the compressor when the copy failed before the close above; after success it has
      // already been closed.
      FileUtilities.close(outStream);
      FileUtilities.close(zippedWorkingSource);
      // The temporary file is removed whether or not the delegate succeeded, so the delegate has
      // to finish reading zippedWorkingSource within its own storeTemplate call.
      tmpFile.delete();
    }
    return details;
  }

  public void deleteAll() throws TemplateStoreException {
    delegateStore.deleteAll();
  }

  public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
    delegateStore.deleteTemplate(templateId);
  }

  public void deleteTemplates(TemplateContext context, boolean includeSubContexts)
      throws TemplateStoreException {
    delegateStore.deleteTemplates(context, includeSubContexts);
  }

  public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts)
      throws IOException, TemplateStoreException {
    return delegateStore.findByContext(templateContext, includeSubContexts);
  }

  public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException {
    return delegateStore.getOriginalTemplate(templateId);
  }

  public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException, TemplateStoreException {
    return delegateStore.getTemplateAnalysis(templateId);
  }

  public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
    return delegateStore.getTemplateStoredTime(templateId);
  }

  private static class InflaterTemplate implements Template {
    private Template delegate;
    /**
     * Holds the inflater opened by the latest getInputStream call, which is the one returned to
     * the caller.
     */
    private InputStream inflaterStream = null;
    /**
     * Every inflater handed out is kept here until cleanup, because callers may ask for several
     * streams over the same template.
     */
    private final List<InputStream> openedStreams = new ArrayList<InputStream>();

    public InflaterTemplate(Template delegate) {
      this.delegate = delegate;
    }

    public InputStream getInputStream() {
      InputStream in = delegate.getInputStream();
      if (in != null) {
        try {
          // Each call opens a new inflater over a fresh delegate stream. Every one opened is
          // tracked so that cleanup closes them all. The constructor reads the gzip header, hence
          // the IOException. It is rethrown unchecked because getInputStream declares none.
          inflaterStream = new GZIPInputStream(in);
          openedStreams.add(inflaterStream);
        } catch (IOException e) {
          throw new RuntimeException("Unable to inflate IO stream", e);
        }
      }
      return inflaterStream;
    }

    public void cleanup() {
      // Each inflater is closed before the delegate is cleaned up, so no open inflater is left
      // reading from a delegate stream that cleanup releases.
      for (InputStream s : openedStreams) {
        FileUtilities.close(s);
      }
      // Emptying the list lets the same wrapper be read and cleaned up again without closing stale
      // streams twice.
      openedStreams.clear();
      FileUtilities.close(inflaterStream);
      inflaterStream = null;

      delegate.cleanup();
    }

    public TemplateAnalysis getAnalysis() {
      return delegate.getAnalysis();
    }

    public TemplateDetails getDetails() {
      return delegate.getDetails();
    }

    public TemplateIdentifier getId() {
      return delegate.getId();
    }

    public long getLength() {
      return delegate.getLength();
    }

    /**
     * Serialization is passed to the delegate, so the wrapper adds no state of its own and a
     * restored template is not wrapped.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      delegate.readExternal(in);

    }

    public void writeExternal(ObjectOutput out) throws IOException {
      delegate.writeExternal(out);
    }
  }
}
