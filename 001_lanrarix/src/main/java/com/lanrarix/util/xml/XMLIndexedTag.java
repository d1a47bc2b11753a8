package com.lanrarix.util.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents the name, position and attributes of an indexed tag. Should only be created by
 * {@link XMLIndexedTagParser}.
 * 
 */
public class XMLIndexedTag {
  /**
   * simple tag name with no attributes
   */
  String tagName;
  /**
   * what the tag looks like before replacement of text items.
   */
  final String tagText;
  /**
   * true if this is a 'regular' opening tag with a matching close.
   */
  boolean remainsOpen;
  /**
   * true if this is a closing tag
   */
  boolean isClose;
  /**
   * start index of the tag
   */
  long startIdx;
  /**
   * end index of the tag - the index of its final '>'
   */
  long endIdx;
  /**
   * Maps attribute name to XMLIndexedAttribute. Null when the tag has no attributes. The parser
   * fills a LinkedHashMap, so iteration follows source order.
   */
  Map attributes;

  public XMLIndexedTag(String tagText) {
    this.tagText = tagText;
  }

  public long getEndIdx() {
    return endIdx;
  }

  public boolean isClose() {
    return isClose;
  }

  public boolean isRemainsOpen() {
    return remainsOpen;
  }

  public String getTagText() {
    return tagText;
  }

  public long getStartIdx() {
    return startIdx;
  }

  public String getTagName() {
    return tagName;
  }

  public XMLIndexedAttribute getAttribute(String name) {
    XMLIndexedAttribute att = null;
    if (this.attributes != null) {
      att = (XMLIndexedAttribute) this.attributes.get(name);
    }
    return att;
  }

  /**
   * Get the length of the tag.
   * 
   * @return the end_idx - the start_idx + 1
   */
  public int getLength() {
    // Both indexes are inclusive, hence the +1: a tag from 10 to 14 has length 5.
    return (int) (endIdx - startIdx + 1);
  }

  /**
   * Is this tag the close tag matching the given open tag?
   * 
   * @param openTag
   * @return true if this closes openTag
   */
  public boolean isCloseTagFor(XMLIndexedTag openTag) {
    // Requires remainsOpen on the other tag, so a self-closing tag is never matched. Names compare
    // case-sensitively.
    return this.isClose && openTag.remainsOpen && this.tagName.equals(openTag.tagName);
  }

  /**
   * Return what this tag would look like when its attribute of interest is removed.
   * 
   * @param attributeName
   * @return valid out XML version of tag
   */
  public String getTagWithoutAttribute(String attributeName) {
    // Rebuilt from the parsed parts rather than from tagText, so the original spacing is lost.
    // Every value is written in double quotes exactly as stored.
    StringBuffer newTag = new StringBuffer();
    if (this.isClose) {
      newTag.append("</");
    } else {
      newTag.append("<");
    }
    newTag.append(this.tagName);
    if (this.attributes != null && this.attributes.size() > 0) {
      Iterator it = this.attributes.values().iterator();
      while (it.hasNext()) {
        XMLIndexedAttribute att = (XMLIndexedAttribute) it.next();
        if (att != null) {
          if (!att.getName().equals(attributeName)) {
            newTag.append(' ').append(att.getName()).append("=\"").append(att.getValue())
                .append("\"");
          }
        }
      }
    }
    // A tag that is neither open nor a close tag was self-closing, so it is written back with
    // "/>".
    if (this.remainsOpen || this.isClose) {
      newTag.append('>');
    } else {
      newTag.append("/>");
    }
    return newTag.toString();
  }

  /**
   * Return what this tag would look like when its attribute of interest has been replaced.
   * 
   * @param attributeName
   * @param newValue
   * @return valid out XML version of tag
   */
  public String getTagReplacingAttribute(String attributeName, String newValue) {
    return getTagReplacingAttributes(new String[][] {{ attributeName, newValue }});
  }

  /**
   * Return what this tag would look like when its attributes of interest have been replaced.
   * Attributes are supplied as a list of attribute name, attribute value pairs; names not already
   * on the tag are appended.
   * 
   * @param attributeNamePairs
   * @return valid out XML version of tag
   */
  public String getTagReplacingAttributes(String[][] attributeNamePairs) {
    // A later pair with the same name overwrites an earlier one.
    Map pairLookup = new HashMap();
    for (int i = 0; i < attributeNamePairs.length; i++) {
      String[] nameVal = attributeNamePairs[i];
      pairLookup.put(nameVal[0], nameVal[1]);
    }
    StringBuffer newTag = new StringBuffer();
    if (this.isClose) {
      newTag.append("</");
    } else {
      newTag.append("<");
    }
    newTag.append(this.tagName);
    if (this.attributes != null && this.attributes.size() > 0) {
      Iterator it = this.attributes.values().iterator();
      while (it.hasNext()) {
        XMLIndexedAttribute att = (XMLIndexedAttribute) it.next();
        if (att != null) {
          String attName = att.getName();
          if (pairLookup.containsKey(attName)) {
            // Removing matched names leaves only names not on the tag. The loop below appends
            // those after the existing attributes, in HashMap order rather than array order.
            String newVal = (String) pairLookup.remove(attName);
            newTag.append(' ').append(attName).append("=\"").append(newVal).append("\"");
          } else {
            newTag.append(' ').append(att.getName()).append("=\"").append(att.getValue())
                .append("\"");
          }
        }
      }
    }
    for (Iterator it = pairLookup.entrySet().iterator(); it.hasNext();) {
      Map.Entry next = (Map.Entry) it.next();
      newTag.append(' ').append(next.getKey()).append("=\"").append(next.getValue()).append("\"");
    }
    if (this.remainsOpen || this.isClose) {
      newTag.append('>');
    } else {
      newTag.append("/>");
    }
    return newTag.toString();
  }
}
