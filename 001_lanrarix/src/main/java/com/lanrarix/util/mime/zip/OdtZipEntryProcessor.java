/*
 * Recognises an OpenDocument text package by reading the extracted META-INF/manifest.xml entry
 * line by line and stopping at the first line that contains the text content type. The reader is
 * closed in finally.
 */
package com.lanrarix.util.mime.zip;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.mime.MimeTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class OdtZipEntryProcessor extends AbstractZipEntryProcessor implements ZipEntryLineByLineProcessor {

  public OdtZipEntryProcessor() {
    super("META-INF/manifest.xml", MimeTypes.getByName(".odt"), true);
  }

  public boolean matches(String entryName, File entryContents) throws IOException {
    boolean matches = false;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(entryContents));
      String line;
      while ((line = br.readLine()) != null) {
        if (matches(line)) {
          matches = true;
          break;
        }
      }
    }
    finally {
      FileUtilities.close(br);
    }
    return matches;
  }

  /**
   * This is a plain substring test, so a line with a longer type name that starts with this string
   * also matches.
   */
  public boolean matches(String line) {
    return line.indexOf("application/vnd.oasis.opendocument.text") != -1;
  }

}
