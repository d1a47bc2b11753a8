package com.lanrarix.util;

public class SecUtilities {

	/**
	 * Truncate the subject at the first CRLF, LF or url encoded LF to prevent
	 * header injection attacks.
	 */
	public static final String sanitiseEmailSubject(String subject) {
		String result = subject;
		if (subject!=null) {
			int idx = result.indexOf("\r\n");
			if (idx!=-1) {
				result = result.substring(0, idx);
			}
			idx = result.indexOf("\n");
			if (idx!=-1) {
				result = result.substring(0, idx);
			}
			// also look for url encoded linefeeds
			idx = result.toLowerCase().indexOf("%0a");
			if (idx!=-1) {
				result = result.substring(0, idx);
			}
		}
		return result;
	}
}
