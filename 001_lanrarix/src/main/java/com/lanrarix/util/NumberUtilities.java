/*
 * Narrows a long to an int, accepting only -2147483647 through 2147483647 and throwing
 * IllegalArgumentException otherwise, so -2147483648 is rejected too.
 */
package com.lanrarix.util;

public class NumberUtilities {

	private final static int MAX_INT = 2147483647; 
	private final static int MIN_INT = -2147483647;
	
	public static int longToInt(long theLong) throws IllegalArgumentException {
		if (theLong> MAX_INT)
			throw new IllegalArgumentException(
					"The long value is too (positively) large for an integer.");
		if (theLong< MIN_INT)
			throw new IllegalArgumentException(
					"The long value is too (negatively) large for an integer.");
		return (int) theLong;
	}
}
