/*
 * Recognises a Word document package by searching the text of its [Content_Types].xml entry for
 * one of two content-type fragments. matches(entryName, entryContents) reads the extracted entry
 * file line by line and passes each line to matches(line), stopping at the first hit. The reader
 * is closed in finally, even when reading throws.
 */
package com.lanrarix.util.mime.zip;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.mime.MimeTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DocxZipEntryProcessor extends AbstractZipEntryProcessor implements ZipEntryLineByLineProcessor {

  /**
   * Each fragment includes the attribute name and opening quote, so it matches only at the start
   * of an attribute value; the second fragment matches any value that begins with it.
   */
  private static final String[] SIGNATURES = new String[] {
    "ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main",
    "ContentType=\"application/vnd.ms-word.document."
  };

  public DocxZipEntryProcessor() {
    super("[Content_Types].xml", MimeTypes.getByName(".docx"), true);
  }

  public boolean matches(String entryName, File entryContents) throws IOException {
    boolean matches = false;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(entryContents));
      String line;
      // Each line is tested alone, so a fragment split across two lines is not found.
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

  public boolean matches(String line) {
    boolean found = false;
    for (int i = 0; i < SIGNATURES.length; i++) {
      if (line.indexOf(SIGNATURES[i]) != -1) {
        found = true;
        break;
      }
    }
    return found;
  }

}
