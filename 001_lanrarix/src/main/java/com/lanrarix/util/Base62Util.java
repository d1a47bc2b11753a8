package com.lanrarix.util;

/**
 * Conversion from base 10 to base 62 (digits 0-9, a-z, then A-Z).
 */
public class Base62Util {

	private static final char[] ALPHABET =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private Base62Util() {
	}

	/**
	 * @return value in base 62; negative values get a leading '-'
	 */
	public static String fromBase10(long value) {
		return Base36Util.BaseConversion.fromBase10(value, ALPHABET);
	}
}
