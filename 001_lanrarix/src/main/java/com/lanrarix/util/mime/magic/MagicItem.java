/*
 * Holds one MIME type with one or more alternative leading-byte signatures, parsed from
 * space-separated hex strings when constructed, and tests whether a header starts with any of
 * them. The constructor also records the longest signature length, so callers know how many header
 * bytes to read before matching.
 */
package com.lanrarix.util.mime.magic;

import java.util.ArrayList;
import java.util.List;

public class MagicItem {

  private final String mimeType;
  /**
   * One parsed byte array per hex string, in the same order as magicBytesHexStrings.
   */
  private final byte[][] magicBytesSet;
  private final String[] magicBytesHexStrings;
  /**
   * Length of the longest signature; a header this long lets every signature be compared.
   */
  private final int longestBytes;

  public MagicItem(String mimeType, String[] magicBytesHexStrings) {
    this.mimeType = mimeType;
    this.magicBytesHexStrings = magicBytesHexStrings;
    this.magicBytesSet = hexStringToByteArray(magicBytesHexStrings);
    int longest = 0;
    for (int i = 0; i < magicBytesSet.length; i++) {
      if (magicBytesSet[i].length > longest) {
        longest = magicBytesSet[i].length;
      }
    }
    longestBytes = longest;
  }

  public String getMimeType() {
    return mimeType;
  }

  public byte[][] getMagicBytesSet() {
    return magicBytesSet;
  }

  public String[] getMagicBytesHexStrings() {
    return magicBytesHexStrings;
  }

  public int longestByteArray() {
    return longestBytes;
  }

  /**
   * Returns true at the first signature that is a prefix of candidate; returns false if none are,
   * or if the set is empty.
   */
  public boolean bytesMatch(byte[] candidate) {
    boolean match = false;
    for (int i = 0; i < magicBytesSet.length; i++) {
      if (bytesMatch(magicBytesSet[i], candidate)) {
        match = true;
        break;
      }
    }
    return match;
  }

  private boolean bytesMatch(byte[] magicBytes, byte[] candidate) {
    boolean match = false;
    // A candidate shorter than the signature cannot match, and this check also keeps candidate[i]
    // in bounds.
    if (magicBytes.length <= candidate.length) {
      match = true;
      for (int i = 0; i < magicBytes.length; i++) {
        if (magicBytes[i] != candidate[i]) {
          match = false;
          break;
        }
      }
    }
    return match;
  }

  public static byte[][] hexStringToByteArray(String[] hexes) {
    List arrays = new ArrayList();
    for (int i = 0; i < hexes.length; i++) {
      byte[] conv = hexStringToByteArray(hexes[i]);
      arrays.add(conv);
    }
    byte[][] result = new byte[arrays.size()][];
    arrays.toArray(result);

    return result;
  }

  /**
   * Each token must be one hex byte. For example, "FF 0A" gives {-1, 10}, because parseInt yields
   * 255 and the byte cast keeps the low eight bits. Two spaces in a row produce an empty token,
   * which makes parseInt throw NumberFormatException.
   */
  public static byte[] hexStringToByteArray(String hex) {
    String[] parts = hex.split(" ");
    byte[] result = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      result[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    return result;
  }

}
