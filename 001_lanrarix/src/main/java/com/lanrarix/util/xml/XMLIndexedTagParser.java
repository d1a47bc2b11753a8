package com.lanrarix.util.xml;

import com.lanrarix.util.WritableCharArray;

import java.util.LinkedHashMap;

/**
 * Parse an XMLIndexedTag from a WritableCharArray.
 * 
 */
public class XMLIndexedTagParser {

  /**
   * Parse an Indexed XML Tag from the tag, indexing the attributes and where they are - as
   * offset from the baseIdx.
   * 
   * @param tag
   *          the tag text, e.g. <a title="link">
   * @param baseIdx
   *          index offset
   * @return null if the tag is null
   */
  public static XMLIndexedTag parse(WritableCharArray tag, long baseIdx) throws ParseException {
    if (tag == null) {
      return null;
    }

    // should start with a < and end with a >
    if (tag.charAt(0) != '<' || tag.charAt(tag.length() - 1) != '>') {
      throw new ParseException(new StringBuffer().append("Tag missing \"<\" start or \">\" end : [")
          .append(tag.toString()).append("]").toString());
    }
    // there must be room for a tag name
    if (tag.length() < 3) {
      throw new ParseException("Tag is not well formed: too short");
    }
    XMLIndexedTag indexedTag = new XMLIndexedTag(tag.toString());
    // Every index stored on the tag and its attributes is absolute: the position within the tag
    // plus baseIdx. For example, '>' at position 7 with baseIdx 100 gives endIdx 107.
    indexedTag.startIdx = baseIdx;
    int tagIdx = 1;
    if (tag.charAt(1) == '/') {
      indexedTag.isClose = true;
      tagIdx++;
    }
    tagIdx = skipSpaces(tag, tagIdx);
    indexedTag.tagName = getName(tag, tagIdx);
    tagIdx += indexedTag.tagName.length();
    // should now be on either space > or /
    do {
      tagIdx = skipSpaces(tag, tagIdx);
      // should now be on either >, / or the start of an attribute
      // if we read the >, we're done
      if (tag.charAt(tagIdx) == '>') {
        indexedTag.endIdx = tagIdx + baseIdx;
        // Only a non-closing tag ending in a plain '>' is marked open. Both "</a>" and "<a/>"
        // leave remainsOpen false.
        indexedTag.remainsOpen = !indexedTag.isClose;
        return indexedTag;
      }
      // if this is a / check it is the final /> or syntax error
      if (tag.charAt(tagIdx) == '/') {
        if (tagIdx == tag.length() - 1) {
          throw new ParseException("Tag is not well formed: found unexpected /");
        } else {
          if ( tag.charAt(tagIdx + 1) != '>') {
            throw new ParseException(new StringBuffer().append("Tag is not well formed: exected /> but got /").append(tag.charAt(tagIdx + 1)).toString());
          }
        }
        // endIdx points at the '>' of "/>", one past the slash.
        indexedTag.endIdx = tagIdx + 1 + baseIdx;
        return indexedTag;
      }
      // we should be on the start of an attribute
      if (indexedTag.attributes == null) {
        indexedTag.attributes = new LinkedHashMap();
      }
      XMLIndexedAttribute att = getAttribute(tag, tagIdx, baseIdx);
      // A repeated attribute name replaces the earlier entry but keeps the earlier entry's
      // position in the LinkedHashMap order.
      indexedTag.attributes.put(att.getName(), att);
      tagIdx += att.getLength();
    } while (tagIdx < tag.length());
    return indexedTag;
  }

  /**
   * Skips whitespace from the start index.
   * 
   * @param tag
   * @param startIdx
   * @return the index of the first non-whitespace char
   */
  private static int skipSpaces(WritableCharArray tag, int startIdx) {
    // No bounds check here. The scan stops only on a non-whitespace character, such as the closing
    // '>'.
    while (Character.isWhitespace(tag.charAt(startIdx))) {
      startIdx++;
    }
    return startIdx;
  }

  private static String getName(WritableCharArray tag, int startIdx) {
    int idx = startIdx;
    do {
      char ch = tag.charAt(idx);
      // '=' also ends a name, so a="x" yields the name "a" even with no space before '='.
      if (Character.isWhitespace(ch) || ch == '/' || ch == '>' || ch == '=') {
        break;
      }
      idx++;
    } while (true);
    return tag.getString(startIdx, idx - startIdx);
  }

  private static XMLIndexedAttribute getAttribute(WritableCharArray tag, int startIdx, long baseIdx)
      throws ParseException {
    XMLIndexedAttribute att = new XMLIndexedAttribute();
    att.keyStartIdx = startIdx + baseIdx;
    int idx = startIdx;
    att.name = getName(tag, idx);
    idx += att.name.length();
    // keyEndIdx and valueEndIdx are inclusive last-character indexes. For an empty value "",
    // valueEndIdx is one less than valueStartIdx.
    att.keyEndIdx = idx - 1 + baseIdx;
    idx = skipSpaces(tag, idx);
    // next char should be = if it isn't this is a syntax error.
    if (tag.charAt(idx) != '=') {
      throw new ParseException(new StringBuffer().append("processing attribute name ").append(att.name)
          .append(" expected next char to be =").toString());
    }
    idx++;
    idx = skipSpaces(tag, idx);
    // value should start with a "
    if (tag.charAt(idx) != '"') {
      throw new ParseException(new StringBuffer().append("processing attribute name ").append(att.name)
          .append(" expected next chars to be =\"").toString());
    }
    idx++;
    // The value ends at the next double quote. Entities are not decoded, so the value keeps its
    // raw text.
    int endIdx = tag.indexOf("\"", idx);
    if (endIdx == -1) {
      throw new ParseException(new StringBuffer().append("processing attribute name ").append(att.name)
          .append(" and didn't find closing quote").toString());
    }
    att.value = tag.getString(idx, endIdx - idx);
    att.valueStartIdx = idx + baseIdx;
    att.valueEndIdx = (endIdx - 1) + baseIdx;
    return att;
  }
  
  public static class ParseException extends Exception {

    public ParseException() {
      super();
    }

    /**
     * @param message
     * @param cause
     */
    public ParseException(String message, Throwable cause) {
      super(message, cause);
    }

    /**
     * @param message
     */
    public ParseException(String message) {
      super(message);
    }
    /**
     * @param cause
     */
    public ParseException(Throwable cause) {
      super(cause);
    }
  }
}
