/*
 * Holds text constants that are stored encoded and decoded when the class initializes. enc
 * replaces each '.' with "zzz", swaps adjacent character pairs, exchanges the two halves, then
 * Base64-encodes the result twice; dec Base64-decodes twice, then runs the half exchange, the pair
 * swap and "zzz" back to '.'. Each shuffle is its own inverse, which is why running them in
 * reverse order restores the scrambled text.
 */
package com.lanrarix.util;

public class Scrambler {

	/**
	 * Each constant is run through dec during class initialization, so it holds decoded text.
	 */
	static final WritableCharArray LANRARIX_KEY_PROP = dec("");

	static final WritableCharArray LANRARIX_SITE_PROP = dec("");

	static final WritableCharArray MSG_NO_LICENSE_KEY_FOUND = dec("");

	static final WritableCharArray MSG_NO_LICENSE_SITE_FOUND = dec("");

	static final WritableCharArray MSG_LICENSE_DETAILS = dec("");

	static final WritableCharArray MSG_EXPIRES = dec("");

	static final WritableCharArray MSG_NEVER = dec("");

	static final WritableCharArray MSG_MAX_PARALLEL_CONVS = dec("");

	static final WritableCharArray MSG_UNLIMITED = dec("");

	static final WritableCharArray MSG_PERFORMANCE_RATING = dec("");

	static final WritableCharArray MSG_HIGH = dec("");

	static final WritableCharArray MSG_MEDIUM = dec("");

	static final WritableCharArray MSG_LOW = dec("");

	static final WritableCharArray MSG_UPDATES_VALID_UNTIL = dec("");

	static final WritableCharArray MSG_LICENSE_KEY = dec("");

	static final WritableCharArray MSG_MAX_TEMPLATES = dec("");

	static final WritableCharArray MSG_IS_NOT_VALID = dec("");

	static final WritableCharArray MSG_SITE_DETAILS_ARE_INVALID = dec("");

	static final WritableCharArray MSG_CANNOT_LOAD_VERSION_FILE = dec("");

	static final WritableCharArray MSG_VERSION_KEY_INVALID = dec("");

	static final WritableCharArray LANRARIX_VERSION_FILE_PATH = dec("");

	static final WritableCharArray TORNADO_KEY_NOT_VALID = dec("");

	static final WritableCharArray TORNADO_KEY_ONLY_VALID = dec("");

	static final WritableCharArray MSG_KEY_SUITABLE_FOR_TORNADO = dec("");

	static final WritableCharArray MSG_LANRARIX_DASH_PREFIX = dec("");

	static final WritableCharArray LKE_INVOKED = dec("");
	static final WritableCharArray LK_OVERRIDE_IN_PLACE = dec("");

	private static final WritableCharArray scramble(final String data,
			final boolean forward) {
		String encoded = data;
		if (forward) {
			encoded = encoded.replaceAll("\\.", "zzz");
			encoded = shuffle1(encoded);
			encoded = shuffle2(encoded);
		} else {
			encoded = shuffle2(encoded);
			encoded = shuffle1(encoded);
			encoded = encoded.replaceAll("zzz", ".");
		}
		return new WritableCharArray(encoded);
	}

	/**
	 * Swaps each adjacent pair and leaves an odd last character in place: "abcde" becomes "badce",
	 * and applying it again gives "abcde" back.
	 */
	private static final String shuffle1(final String data) {
		WritableCharArray sb = new WritableCharArray(data.length());
		for (int i = 0; i < data.length() - 1; i += 2) {
			sb.append(data.charAt(i + 1)).append(data.charAt(i));
		}
		if (data.length() % 2 != 0) {
			sb.append(data.charAt(data.length() - 1));
		}
		return sb.toString();
	}

	/**
	 * Swaps position i with i + half for each i below half, leaving an odd last character in
	 * place: "abcde" (half 2) becomes "cdabe", and a second pass restores it.
	 */
	private static final String shuffle2(final String data) {
		StringBuffer sb = new StringBuffer(data);
		final int half = sb.length() / 2;
		for (int i = 0; i < half; i++) {
			char ch = sb.charAt(i);
			sb.setCharAt(i, sb.charAt(i + half));
			sb.setCharAt(i + half, ch);
		}
		return sb.toString();
	}


	/**
	 * Encode. Scrambles the data, then base64 encodes it twice.
	 */
	static WritableCharArray enc(String data) {
		// first scramble the data with zzz and halving etc
		final WritableCharArray scrambled = scramble(data, true);
		String encoded = new String(Base64Helper.toBase64(scrambled.toString()
				.getBytes()));
		encoded = new String(Base64Helper.toBase64(encoded.getBytes()));
		return new WritableCharArray(encoded);
	}

	/**
	 * Decode. Reverses enc(..): base64 decodes twice, then unscrambles.
	 */
	private static final WritableCharArray dec(String encoded) {
		String decoded = new String(Base64Helper.toBytes(encoded));
		decoded = new String(Base64Helper.toBytes(decoded));
		return scramble(decoded, false);
	}


}
