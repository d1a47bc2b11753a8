package com.lanrarix.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does String substitutions and replacements across all matches,
 * eg can be used for xml encoding/decoding
 * This class is thread safe.
 *
 */
public class MultipleStringReplacer {
	
	public static final String[][] XML_ENCODE_MAPPING = new String[][]
				                                         {
				                                			   {"\"", "&quot;"},
				                                			   {"'", "&apos;"},
				                                			   {"&", "&amp;"},
				                                			   {"<", "&lt;"},
				                                			   {">", "&gt;"}
				                                          };
	
	public static final String[][] XML_DECODE_MAPPING = new String[][]
				                                         {
				                                			   {"&quot;", "\""},
				                                			   {"&apos;", "'"},
				                                			   {"&amp;", "&"},
																{"&lt;", "<"},
																{"&gt;", ">"}
				                                          };
	
	/** the regex ptn */
	private final Pattern wordsToReplacePattern;
	private final HashMap replacementsMap; 

	public MultipleStringReplacer(String[][] substitutionMap) {
		StringBuffer regexBuffer = new StringBuffer();
		replacementsMap = new HashMap(substitutionMap == null ? 0 : substitutionMap.length);
		if (substitutionMap != null) {
			for (int i = 0; i<substitutionMap.length; i++) {
				replacementsMap.put(substitutionMap[i][0], substitutionMap[i][1]);
				if (i>0) {
					regexBuffer.append("|");
				}
				regexBuffer.append(substitutionMap[i][0]); // used as regex, not escaped
			}
		}
		wordsToReplacePattern = Pattern.compile(regexBuffer.toString());
	}

	public String replaceAll(String in) {
		if (in == null)
			return null;
		StringBuffer sb = null;
		Matcher m = wordsToReplacePattern.matcher(in);
		int end = 0;
		while (m.find()) {
			if (sb == null) {
				// creating the StringBuffer is optional, only use it if match exists
				sb = new StringBuffer(in.length()); 
			}
			String wordToReplace = m.group();
			String replacement = (String) replacementsMap.get(wordToReplace);
			m.appendReplacement(sb, replacement);
			end = m.end(); // ratchet
		}
		if (sb != null) { 
			sb.append(in.substring(end)); // append everything past the last match
			return sb.toString(); // finished with replacements
		}
		else
			return in; // nothing found
	}
}
