/*
 * Static string helpers for file URLs and paths, literal, quote-aware and regex splitting, XML
 * escaping, gzip-plus-Base64 packing and display formatting. The shared state is final and built
 * once at class load: the affirmative word set, two XML replacers and the BOM table.
 * tokenizeQuoteAware first scans its input with QuotedRegions and then skips delimiters that fall
 * inside those regions. StringToken pairs text with a match flag, which only tokenize ever sets.
 */
package com.lanrarix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtilities {

  /**
   * Entries are lower case because isAffirmative lower-cases its input before the lookup.
   */
  private final static HashSet AFFIRMATIVES = new HashSet();
  static {
    AFFIRMATIVES.add("yes");
    AFFIRMATIVES.add("y");
    AFFIRMATIVES.add("true");
  } // end static

  public static String fileToURLString(File file) throws IOException {
    StringBuffer sb = new StringBuffer("file:///");
    sb.append(file.getCanonicalPath());
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == '\\') {
        sb.setCharAt(i, '/');
      }
    }
    return sb.toString().replaceAll(" ", "%20");
  } // end fileToURLString

  public static String filePathToURLString(String filePath) throws IOException {
    return fileToURLString(new File(filePath));
  } // end filePathToURLString

  /**
   * Adds a slash only when the directory does not already end in the platform separator, so "/tmp"
   * and "a.txt" give "/tmp/a.txt".
   */
  public static String appendDirectoryAndFile(String directory, String fileName) {
    StringBuffer buffer = new StringBuffer(directory);
    if (!directory.endsWith(File.separator)) {
      buffer.append("/");
    }
    buffer.append(fileName);
    return buffer.toString();
  } // end appendDirectoryAndFile

  /** Returns the part of the path after the last '/'. */
  public static String stripDirectoryFromPath(String path) {
    // A path with no slash is returned whole, and a trailing slash is rejected.
    int slashIdx = path.lastIndexOf('/');
    if (slashIdx != -1) {
      if (slashIdx == (path.length() - 1)) {
        throw new IllegalArgumentException("Cannot strip directory from a directory path");
      }
      return path.substring(slashIdx + 1);
    }
    return path;
  } // end stripDirectoryFromPath

  /**
   * Splits on the literal text and keeps empty pieces, so "a,,b," split on "," gives a, empty, b,
   * empty. A null or empty separator returns the input as one element. Input equal to the
   * separator gives one empty string, not two.
   */
  public static String[] splitNoRegex(String input, String splitWith) {
    if (input == null) {
      return null;
    }
    if ((splitWith == null) || "".equals(splitWith)) {
      return new String[] { input };
    }
    if (input.equals(splitWith)) {
      return new String[] { "" };
    }
    List items = new ArrayList();
    int splitWithLen = splitWith.length();
    int offset = 0;
    while (true) {
      int index = input.indexOf(splitWith, offset);
      if (index == -1) {
        items.add(input.substring(offset));
        String[] result = new String[items.size()];
        items.toArray(result);
        return result;
      }
      items.add(input.substring(offset, index));
      offset = index + splitWithLen;
    }
  } // end splitNoRegex

  public static String addURLComponentPrefix(String normalPath) {
    return new StringBuffer().append("file:///").append(normalPath).toString();
  } // end addURLComponentPrefix

  public static boolean hasValue(String s) {
    return !isEmpty(s);
  } // end hasValue

  public static boolean isEmpty(String s) {
    return ((s == null) || (s.trim().length() == 0));
  } // end isEmpty

  public static String sanitise(String value) {
    if (value != null) {
      return value.trim();
    }
    return value;
  } // end sanitise

  private final static MultipleStringReplacer XML_ENCODER = new MultipleStringReplacer(
      MultipleStringReplacer.XML_ENCODE_MAPPING);
  private final static MultipleStringReplacer XML_DECODER = new MultipleStringReplacer(
      MultipleStringReplacer.XML_DECODE_MAPPING);

  /**
   * Encodes XML special characters using the XML encode mapping.
   *
   * @param input text to encode
   *
   * @see MultipleStringReplacer
   */
  public static String escapeParsedXmlChars(String input) {
    return XML_ENCODER.replaceAll(input);
  } // end escapeParsedXmlChars

  /**
   * Decodes XML entities using the XML decode mapping.
   *
   * @param input text to decode
   *
   * @see MultipleStringReplacer
   */
  public static String decodeXmlChars(String input) {
    return XML_DECODER.replaceAll(input);
  } // end decodeXmlChars

  public static String coalesce(String input, String valueIfNull) {
    if (input != null) {
      return input;
    } else {
      return valueIfNull;
    }
  } // end coalesce

  /**
   * True only when testString begins with starter and the character right after it is one of
   * charSuffixes. For example, "foo.bar" with "foo" and {'.'} is true, while "foobar" or exactly
   * "foo" is false. A null suffix array always gives false.
   */
  public static boolean startsWith(String testString, String starter, char[] charSuffixes) {
    // must have room for a following char and then a matching starter
    if ((testString != null) && (starter != null) && starter.length() < testString.length()) {
      boolean mightMatch = false;
      if (charSuffixes != null) {
        char compareChar = testString.charAt(starter.length());
        for (int i = 0; i < charSuffixes.length; i++) {
          if (compareChar == charSuffixes[i]) {
            mightMatch = true;
            break;
          }
        }
      }
      return mightMatch && testString.startsWith(starter);
    } else {
      return false;
    }
  } // end startsWith

  /**
   * Reverses in place and returns the same array, so the caller's array changes. In an odd-length
   * array the middle element stays where it is.
   */
  public static String[] reverse(String[] source) {
    if ((source == null) || (source.length == 0)) {
      return source;
    }
    // swap elements from both ends towards the middle
    int sourcelen = source.length;
    int halfWay = sourcelen / 2;
    for (int i = 0; i < halfWay; i++) {
      String hold = source[i];
      source[i] = source[sourcelen - 1 - i];
      source[sourcelen - 1 - i] = hold;
    }
    // return the array
    return source;
  } // end reverse

  public static String listToString(List list) {
    return listToString(list, null);
  } // end listToString

  /**
   * Elements are rendered with String.valueOf, so a null element becomes "null", and a null delim
   * joins with nothing. A delimiter is added only once the buffer holds text, so leading items
   * that render as empty strings get none.
   */
  public static String listToString(List list, String delim) {
    if ((list == null) || (list.isEmpty())) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    Iterator it = list.iterator();
    while (it.hasNext()) {
      if ((delim != null) && (sb.length() > 0)) {
        sb.append(delim);
      }
      sb.append(String.valueOf(it.next()));
    }
    return sb.toString();
  } // end listToString

  public static boolean isAffirmative(String value) {
    return isAffirmative(value, false);
  } // end isAffirmative

  /**
   * The comparison ignores case, so "YES" counts as affirmative. The default applies only to null;
   * any other unknown word, such as "no", is false.
   */
  public static boolean isAffirmative(String value, boolean defaultValue) {
    boolean result = false;
    if (value != null) {
      value = value.toLowerCase();
      return AFFIRMATIVES.contains(value);
    } else { // use default setting
      result = defaultValue;
    }
    return result;
  } // end isAffirmative

  /**
   * Writes each char's code right-aligned in three columns followed by a space, so 'T' becomes "
   * 84 ". A newline code ends the output line. Otherwise a break is forced when lineCounter
   * reaches 20, so the first line holds 21 codes and later lines hold 20.
   */
  public static String toCharCodes(String string) {
    if (string == null) {
      return "<null>";
    }
    if (string.length() == 0) {
      return "<empty>";
    }
    StringBuffer sb = new StringBuffer();
    int ch;
    int len = string.length();
    int lineCounter = 0;
    for (int i = 0; i < len; i++) {
      ch = string.charAt(i);
      if (ch < 10) {
        sb.append(' ');
      }
      if (ch < 100) {
        sb.append(' ');
      }
      sb.append(ch);
      if (ch == '\n') {
        sb.append('\n');
        lineCounter = 0;
      } else if ((lineCounter > 0) && ((lineCounter % 20) == 0)) {
        sb.append('\n');
        lineCounter = 0;
      } else {
        sb.append(' ');
      }
      lineCounter++;
    }
    return sb.toString();
  } // end toCharCodes

  /**
   * Returns the text after the last period, so "com.x.Item" gives "Item". A name with no period,
   * or one ending in a period, is returned unchanged; null stays null.
   */
  public static String getShortPeriodSepName(String name) {
    String result = null;
    if (name != null) {
      int idx = name.lastIndexOf('.');
      if ((idx == -1) || (idx == (name.length() - 1))) {
        result = name;
      } else {
        result = name.substring(idx + 1, name.length());
      }
    }
    return result;
  } // end getShortPeriodSepName

  /**
   * Splits on a literal delimiter but ignores delimiters inside single- or double-quoted regions,
   * and the quotes stay in the token text. Empty pieces between adjacent delimiters are dropped.
   * For a,'b,c',d split on a comma, the result is a, 'b,c' and d. A null source gives null. An
   * empty source, a null or empty delim, or no pieces gives one token holding the whole source.
   */
  public static StringToken[] tokenizeQuoteAware(String source, String delim) {
    StringToken[] result = null;

    if ((source != null) && (source.length() > 0) && (delim != null) && (delim.length() > 0)) {

      List tokenList = new ArrayList();
      String text;

      int sourceLen = source.length();
      int delimLen = delim.length();
      int startIdxAfterLastCapture = 0;

      int idx = 0;

      QuotedRegions quotedRegions = QuotedRegions.process(source);

      while (idx < sourceLen) {

        int delimIdx = source.indexOf(delim, idx);
        if (delimIdx == -1) {
          // capture till end of source
          text = source.substring(startIdxAfterLastCapture, sourceLen);
          tokenList.add(new StringToken(text, false));
          break; // time to break, as there can be no more tokens
        }

        // A quoted delimiter does not end the token. startIdxAfterLastCapture stays put and the
        // search resumes past the closing quote, so the quoted text joins the next captured piece.
        if (quotedRegions.isWithinQuotedRegion(delimIdx)) {
          // the delimiter is inside a quoted region, so continue searching
          // after the closing quote of that region
          idx = quotedRegions.getEndOfQuoteIdx(delimIdx) + 1;
          if (idx == -1) {
            throw new IllegalStateException("Index in unexpected state:" + delimIdx + " data=[" + source + "]");
          } else if (idx >= sourceLen) {
            // capture till end of source
            text = source.substring(startIdxAfterLastCapture, sourceLen);
            tokenList.add(new StringToken(text, false));
            break; // time to break, as there can be no more tokens
          } else {
            continue;
          }
        }

        // capture
        text = source.substring(startIdxAfterLastCapture, delimIdx);
        if (!"".equals(text)) { // don't add blanks
          tokenList.add(new StringToken(text, false));
        }
        // skip what we processed
        idx = delimIdx + delimLen;
        startIdxAfterLastCapture = idx;
      }

      if (!tokenList.isEmpty()) {
        result = new StringToken[tokenList.size()];
        tokenList.toArray(result);
      }
    }

    if ((result == null) && (source != null)) {
      // just return the un-padded string
      result = new StringToken[] { new StringToken(source, false) };
    }

    return result;
  } // end tokenizeQuoteAware

  /**
   * Text between regex matches becomes tokens flagged false, and when includeTokens is set each
   * match becomes a token flagged true. For example, "a1b" with \d gives a, 1 (true) and b. With
   * no match the whole source is one token; a null source gives null.
   */
  public static StringToken[] tokenize(String source, Pattern pattern, boolean includeTokens) {
    StringToken[] result = null;
    if (source != null) {
      ArrayList items = new ArrayList();
      Matcher m = pattern.matcher(source);
      int idx = 0;
      int len = source.length();
      if (m.find()) {
        do {
          int start = m.start();
          int end = m.end();
          StringToken token;
          // Non tokens
          if (idx != start) {
            token = new StringToken(source.substring(idx, start), false);
            items.add(token);
          }
          // Tokens
          if (includeTokens) {
            token = new StringToken(source.substring(start, end), true);
            items.add(token);
          }
          idx = end;
        } while (m.find());
        // Final string
        if (idx < len) {
          items.add(new StringToken(source.substring(idx), false));
        }
        result = new StringToken[items.size()];
        items.toArray(result);
      } else {
        result = new StringToken[] { new StringToken(source, false) };
      }
    }
    return result;
  } // end tokenize

  /**
   * Encodes with the platform default charset, gzips and returns Base64 text. decompressString
   * reverses these steps, so both sides need the same default charset to round-trip.
   */
  public static String compressString(String data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      GZIPOutputStream gout = new GZIPOutputStream(baos);
      byte[] dataBytes = data.getBytes();
      byte[] buffer = new byte[4096];
      FileUtilities.streamOut(new ByteArrayInputStream(dataBytes), gout, buffer);
      // Closing writes the gzip trailer into baos, so it must happen before the bytes are read
      // out.
      gout.close();
    } catch (IOException e) {
      throw new IllegalStateException("Could not compress String:" + e.getMessage());
    }
    String newData = Base64Helper.toBase64(baos.toByteArray());
    return newData;
  } // end compressString

  public static String decompressString(String data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(Base64Helper.toBytes(data)));
      byte[] buffer = new byte[4096];
      FileUtilities.streamOut(gin, baos, buffer);
      gin.close();
    } catch (IOException e) {
      throw new IllegalStateException("Could not decompress String:" + e.getMessage());
    }
    String newData = new String(baos.toByteArray());
    return newData;
  } // end decompressString

  /**
   * Always false for tokens that tokenizeQuoteAware produces.
   */
  public static class StringToken {

    public final boolean isToken;
    public final String text;

    public StringToken(String text, boolean isToken) {
      this.isToken = isToken;
      this.text = text;
    }
  } // end StringToken

  /**
   * Keeps len-3 characters and adds "...", so "abcdefgh" with 6 becomes "abc...". A null value, a
   * len below 3 or a value already short enough is returned as given.
   */
  public static String trimTo(String value, int len) {
    if ((value != null) && (len >= 3) && (value.length() > len)) {
      value = value.substring(0, len - 3) + "...";
    }
    return value;
  } // end trimTo

  public static String trim(String value) {
    if (value == null) {
      return null;
    }
    return value.trim();
  } // end trim

  /**
   * Wraps each item in quote and puts separator between items, so {"a","b"} with "," and "'" gives
   * 'a','b'. A null item appends "null", and a null separator or quote leaves that part out.
   */
  public static String arrayToString(String[] items, String separator, String quote) {
    if (items == null) {
      return null;
    }
    if (items.length == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.length; i++) {
      if ((separator != null) && (i > 0) && (i < items.length)) {
        sb.append(separator);
      }
      if (quote != null) {
        sb.append(quote);
      }
      sb.append(items[i]);
      if (quote != null) {
        sb.append(quote);
      }
    }
    return sb.toString();
  } // end arrayToString

  // Converts backslashes to slashes, strips leading and trailing slashes and
  // appends a single trailing slash; returns null for an empty path
  public static String normalizePath(String path) {
    // For example, \a\b\ becomes a/b/, while a lone slash is reduced to nothing and yields null.
    if (isEmpty(path)) {
      path = null;
    } else {
      path = path.trim().replace("\\", "/");
      while (path.startsWith("/")) {
        path = path.substring(1);
      }
      if (isEmpty(path)) {
        path = null;
      } else {
        while (path.endsWith("/")) {
          path = path.substring(0, path.length() - 1);
        }
        if (isEmpty(path)) {
          path = null;
        }
      }
      if (path != null) {
        path = path + "/";
      }
    }
    return path;
  } // end normalizePath

  /**
   * Records inclusive index ranges of the text between matching quotes, not counting the quote
   * characters. A quote of the other kind inside a region is ordinary text, and an unclosed quote
   * records nothing.
   */
  static class QuotedRegions {

    private static final char SINGLE_QUOTE = '\'';
    private static final char DOUBLE_QUOTE = '"';

    private List startEndPairs = new ArrayList();

    public boolean isWithinQuotedRegion(int idx) {
      return getEndOfQuoteIdx(idx) != -1;
    }

    /**
     * Scans every range linearly and returns the index of the closing quote of the range that
     * holds idx, or -1 if no range holds it.
     */
    public int getEndOfQuoteIdx(int idx) {
      Iterator it = startEndPairs.iterator();
      while (it.hasNext()) {
        List pair = (List)it.next();
        int startIdx = ((Integer)pair.get(0)).intValue();
        int endIdx = ((Integer)pair.get(1)).intValue();
        if (idx >= startIdx && idx <= endIdx) {
          return endIdx + 1;
        }
      }
      return -1;

    }

    private void record(int startIdx, int endIdx) {
      if ((endIdx - startIdx) < 0) {
        return; // pointless, ignore it .. handles zero length
      }
      List pair = new ArrayList();
      pair.add(new Integer(startIdx));
      pair.add(new Integer(endIdx));
      startEndPairs.add(pair);
    }

    public static QuotedRegions process(String item) {
      QuotedRegions qr = new QuotedRegions();
      if ((item != null) && (item.length() > 0)) {

        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        int startQuoteIdx = -1;
        int endQuoteIdx = -1;
        for (int i = 0; i < item.length(); i++) {
          char ch = item.charAt(i);
          if (ch == SINGLE_QUOTE) {
            if (!inDoubleQuote) {
              if (inSingleQuote) {
                // end of quote found
                endQuoteIdx = i - 1;
                qr.record(startQuoteIdx, endQuoteIdx);
                inSingleQuote = false;
              } else {
                startQuoteIdx = i + 1; // start after quote start
                inSingleQuote = true;
              }
            }
          } else if (ch == DOUBLE_QUOTE) {
            if (!inSingleQuote) {
              if (inDoubleQuote) {
                // end of quote found
                endQuoteIdx = i - 1;
                qr.record(startQuoteIdx, endQuoteIdx);
                inDoubleQuote = false;
              } else {
                startQuoteIdx = i + 1; // start after quote start
                inDoubleQuote = true;
              }
            }
          }
        }
      }
      return qr;
    }
  } // end QuotedRegions

  private static final char[][] BOMS = {
      { 0xFEFF },
      { 0xFFFD, 0xFFFD }
  };

  // Remove leading Byte Order Marks encoded as Chars
  public static String stripBOM(String txt) {
    // Only the first matching sequence is removed, and only once.
    if (txt != null) {
    	for (int i=0; i < BOMS.length; i++) {
		  char[] bom = BOMS[i];
          if (txt.length() >= bom.length) {
            boolean match = true;
            for (int j=0; j < bom.length; j++) {
              if (txt.charAt(j) != bom[j]) {
                match = false;
                break;
              }
    		}
    		if (match) {
              txt = txt.substring(bom.length);
              break;
            }
          }
      }
    }
    return txt;
  }

  /**
   * Null equals only null; otherwise strings match after trimming, so " a " and "a" are
   * equivalent.
   */
  public static boolean equivalent(String s1, String s2) {
	if (s1 == null && s2 == null) return true;
	if (s1 == null || s2 == null) return false;
	return s1.trim().equals(s2.trim());
  }

  public static void main(String[] args) {
    System.out.println("abc".split("").length);
    System.out.println(toCharCodes("This\nis\nno\nfun."));
  } // end main
} // end StringUtilities
