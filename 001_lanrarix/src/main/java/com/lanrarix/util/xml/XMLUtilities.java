package com.lanrarix.util.xml;

import com.lanrarix.util.MultipleStringReplacer;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Utility methods for parsing XML.
 *
 */
public class XMLUtilities {
	
	private static final MultipleStringReplacer XML_DECODER = 
						new MultipleStringReplacer(new String[][] {{"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}, 
						                                           {"&lt;", "<"}, {"&gt;", ">"}});

	/**
	 * Get the value of the given attribute.
	 *
	 * @param tag the raw tag in XML - not an XMLIndexedTag
	 * @param attribute the name of the attribute
	 */
	public static String getAttributeValue(String tag, String attribute) {
		// The name is found as a plain substring immediately followed by '='. The value is the
		// text between the next two double quotes.
		int startIdx = tag.indexOf(new StringBuffer().append(attribute).append("=").toString());
		if(startIdx!=-1) {
			startIdx = tag.indexOf('\"', startIdx) + 1;
			int endIdx = tag.indexOf('\"', startIdx);
			return tag.substring(startIdx, endIdx);
		} else return null;
	}


	/**
	 * Get the value of the given attribute.
	 *
	 * @param tag the raw tag in XML - not an XMLIndexedTag
	 * @param attribute the name of the attribute
	 */
	public static String getAttributeValue(WritableCharArray tag, String attribute) {
		int startIdx = tag.indexOf(new StringBuffer().append(attribute).append("=").toString());
		if(startIdx!=-1) {
			startIdx = tag.indexOf('\"', startIdx) + 1;
			int endIdx = tag.indexOf('\"', startIdx);
			return tag.substring(startIdx, endIdx);
		} else return null;
	}
	
	
	/**
	 * Get the named attributes of the given tag.
	 *
	 * @param tag the raw tag in XML - not an XMLIndexedTag
	 * @return the attribute names, or null if there are none
	 */
	public static String[] getAttributeNames(String tag) {
		List names = new ArrayList();
		if(!StringUtilities.isEmpty(tag)) {
			// Scanning starts at the first space, so the tag name is never counted. Each step
			// consumes from the current index through the closing quote of the next attribute.
			int idx = tag.indexOf(' ');
			while(idx!=-1 && idx < tag.length()-1) {
				String nextAttribute = extractNextAttribute(tag, idx);
				// Stops when no further name="value" pattern follows, such as the trailing ">" or
				// "/>".
				if(nextAttribute==null) break;
				idx = idx + nextAttribute.length();				
				// The name is everything before '=', trimmed, so surrounding spaces are dropped.
				String attrName = nextAttribute.substring(0, nextAttribute.indexOf('='));
				names.add(attrName.trim());
			}
		}
			
		String[] result = null;
		// Returns null rather than an empty array when no attributes are found.
		if(names.size()>0) {
			result = new String[names.size()];
			names.toArray(result);
		}		
		return result;
	}

	private static String extractNextAttribute(String tag, int startIdx) {
		String result = null;
		int eqIdx = tag.indexOf('=', startIdx);
		if(eqIdx!=-1) {
			int opQidx = tag.indexOf('\"', eqIdx);
			if(opQidx!=-1) {
				int clQidx = tag.indexOf('\"', opQidx + 1);
				if(clQidx!=-1) {
					result = tag.substring(startIdx, clQidx + 1);
				}
			}
		}
		return result;
	}


	/**
	 * Copies the characters after '<' up to the first whitespace, '/' or '>': "<p class=\"x\">"
	 * gives "</p>". If none of those characters occurs, no '>' is appended.
	 */
	public static String getCloseTagFromTag(String tag) {
		int len = tag.length();
		StringBuffer sb = new StringBuffer();
		sb.append("</");
		for (int i = 0; i < len; i++) {
			char ch = tag.charAt(i);
			if(ch=='<') {
				// skip the opening bracket
			} else
			if (Character.isWhitespace(ch) || ch=='/' || ch=='>') {
				sb.append('>');
				break;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	
	public static boolean isOpenAndCloseTag(String tag) {
		// Only the ending is checked, so "< a/>" or any text starting with '<' and ending "/>"
		// counts.
		return tag.startsWith("<") && tag.endsWith("/>");
	}
	
	/**
	 * Apply the basic XML entities decoding
	 * &quot; = " &apos; = ' &amp; = & &lt; = < &gt; = >
	 * @return the decoded string
	 */
	public static String decode(String xml) {
		return XML_DECODER.replaceAll(xml);
	}
	
	/**
	 * Converts an XML Document to a String version, without the XML declaration and with
	 * line breaks removed.
	 * 
	 * @param xml
	 * @return String version of the document
	 * @throws TransformerException
	 */
  public static String XMLToString(DOMSource xml) throws TransformerException {	
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    // The declaration is omitted so the result can be embedded inside other XML text.
    transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
    StringWriter writer = new StringWriter();
    transformer.transform(xml, new StreamResult(writer));
    // Removes every CR and LF, including those inside text content, not just the ones between
    // elements.
    return writer.getBuffer().toString().replaceAll("\n|\r", "");
  }
}
