package com.lanrarix.util;

public class JSONUtilities {

	/**
	 * Does a very simplistic check to see if the JSON has been truncated at
	 * the end.  It is mainly used to discover whether a prior step has been
	 * processing on a buffer that has become unexpectedly truncated.
	 * Basically, the string should end with } unless it is a top level array
	 * in which case it should end with ].  Any white space at the end of the
	 * string is ignored.
	 * @param data
	 * @return true if the data appears to be truncated
	 */
	public static boolean isJSONTruncated(String data) {
		// Null, empty or all-whitespace input counts as not truncated.
		boolean truncated = false;
		if (!StringUtilities.isEmpty(data)) {
			int lastIdx=data.length()-1; 
			// Scan back past trailing whitespace. The first other character decides: '}' or ']'
			// means complete, anything else means truncated.
			for (int i=lastIdx; i>=0; i--) {
				char ch = data.charAt(i);
				if (ch=='}' || ch==']') {
					truncated = false;
					break;
				}
				if (!Character.isWhitespace(ch)) {
					truncated = true;
					break;
				}
			}
		}
		return truncated;
	}
}
