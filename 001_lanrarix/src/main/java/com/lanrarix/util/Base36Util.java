package com.lanrarix.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Conversion between base 10 and base 36 (digits 0-9 then upper-case A-Z).
 */
public class Base36Util {

	private static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final Random RANDOM = new SecureRandom();

	private Base36Util() {
	}

	/**
	 * @return value in base 36, upper case; negative values get a leading '-'
	 */
	public static String fromBase10(long value) {
		return BaseConversion.fromBase10(value, ALPHABET);
	}

	/**
	 * Converts base 36 text (either case) to its base 10 digits.
	 *
	 * @throws NumberFormatException if the text is not base 36 or overflows a long
	 */
	public static String toBase10(String base36) {
		return Long.toString(Long.parseLong(base36, 36));
	}

	/**
	 * @return a copy of the 36 characters used
	 */
	public static char[] getAlphabet() {
		return ALPHABET.clone();
	}

	/**
	 * @return a random character of the alphabet
	 */
	public static char randomCharacter() {
		return ALPHABET[RANDOM.nextInt(ALPHABET.length)];
	}

	/**
	 * Shared digit conversion for the base utilities.
	 */
	static class BaseConversion {

		private BaseConversion() {
		}

		static String fromBase10(long value, char[] alphabet) {
			if (value == 0) {
				return String.valueOf(alphabet[0]);
			}
			int base = alphabet.length;
			StringBuilder sb = new StringBuilder();
			// Works on the negative value so that Long.MIN_VALUE needs no special case.
			long v = value > 0 ? -value : value;
			while (v != 0) {
				sb.append(alphabet[(int) -(v % base)]);
				v /= base;
			}
			if (value < 0) {
				sb.append('-');
			}
			return sb.reverse().toString();
		}
	}
}
