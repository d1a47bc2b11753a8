/*
 * Finds a file's MIME type by checking its header against a fixed, ordered list of signature
 * items. Each static item gets its MIME type from an extension through MimeTypes and fails with
 * IllegalStateException if none is found. The constructor registers the items and sets maxLen to
 * the longest signature of any item. findMimeType then reads one header prefix of that length and
 * returns the type of the first item whose signature matches.
 */
package com.lanrarix.util.mime.magic;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.mime.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MagicRegistry {

  /**
   * Static fields are set up in declaration order when the class loads, so an unknown extension in
   * item makes class initialization fail.
   */
  public static MagicItem FILE_MAGIC_DOC97 = item("doc", "D0 CF 11 E0 A1 B1 1A E1");
  public static MagicItem FILE_MAGIC_PDF = item("pdf", "25 50 44 46");
  public static MagicItem FILE_MAGIC_JPG = item("jpg", new String[] { "FF D8 FF E0 00 10 4A 46 49 46 00 01",
      "FF D8 FF DB", "FF D8 FF EE", "FF D8 FF E1" });
  public static MagicItem FILE_MAGIC_PNG = item("png", "89 50 4E 47 0D 0A 1A 0A");
  public static MagicItem FILE_MAGIC_GIF = item("gif", new String[] { "47 49 46 38 37 61", "47 49 46 38 39 61" });
  public static MagicItem FILE_MAGIC_TIFF = item("tiff", new String[] { "49 49 2A 00", "4D 4D 00 2A" });

  private List magicList = new ArrayList();

  /**
   * Stays -1 until the constructor's loop replaces it with the largest longestByteArray in
   * magicList.
   */
  private int maxLen = -1;

  public MagicRegistry() {
    magicList.add(FILE_MAGIC_DOC97);
    magicList.add(FILE_MAGIC_PDF);
    magicList.add(FILE_MAGIC_JPG);
    magicList.add(FILE_MAGIC_PNG);
    magicList.add(FILE_MAGIC_GIF);
    magicList.add(FILE_MAGIC_TIFF);

    for (int i = 0; i < magicList.size(); i++) {
      MagicItem mi = (MagicItem) magicList.get(i);
      if (mi.longestByteArray() > maxLen) {
        maxLen = mi.longestByteArray();
      }
    }

  }

  public int getMaxMagicLength() {
    return maxLen;
  }

  /**
   * Returns null when no signature matches; when several match, list order decides, and the first
   * item wins.
   */
  public String findMimeType(File f) throws IOException {
    String mimeType = null;
    byte[] fileHeader = getFileHeaderBytes(f);
    for (int i = 0; i < magicList.size(); i++) {
      MagicItem magic = (MagicItem) magicList.get(i);
      if (magic.bytesMatch(fileHeader)) {
        mimeType = magic.getMimeType();
        break;
      }
    }
    return mimeType;
  }

  /**
   * Reads only this item's own longest signature length, not maxLen, so it works for any MagicItem
   * passed in.
   */
  public boolean hasSignature(File f, MagicItem magic) throws IOException {
    return magic.bytesMatch(FileUtilities.readPartial(f, magic.longestByteArray()));
  }

  private byte[] getFileHeaderBytes(File f) throws IOException {
    return FileUtilities.readPartial(f, maxLen);
  }

  /**
   * Shortcut for an item with a single signature.
   */
  private static MagicItem item(String xtn, String magic) {
    return item(xtn, new String[] { magic });
  }

  private static MagicItem item(String xtn, String[] magic) {
    String mimeType = MimeTypes.getByName("." + xtn);
    if (mimeType == null)
      throw new IllegalStateException("Cannot determine mime type for extension [." + xtn + "]");
    return new MagicItem(mimeType, magic);
  }

}
