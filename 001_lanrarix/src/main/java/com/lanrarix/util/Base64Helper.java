package com.lanrarix.util;

import java.util.Base64;

/**
 * Base64 conversion, backed by java.util.Base64.
 */
public class Base64Helper {

	private Base64Helper() {
	}

	/**
	 * @return the standard Base64 text of data, without line breaks
	 */
	public static String toBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text; whitespace is ignored, so "" gives an empty array.
	 *
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] toBytes(String base64) {
		StringBuilder sb = new StringBuilder(base64.length());
		for (int i = 0; i < base64.length(); i++) {
			char ch = base64.charAt(i);
			if (!Character.isWhitespace(ch)) {
				sb.append(ch);
			}
		}
		return Base64.getDecoder().decode(sb.toString());
	}
}
