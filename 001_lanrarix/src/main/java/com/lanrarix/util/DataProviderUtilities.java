package com.lanrarix.util;

/**
 * Recognises the pseudo-fields answered by list and array data providers: size (also size(),
 * length, length()), isEmpty (also isEmpty()) and indexOf(term).
 */
public class DataProviderUtilities {

	private static final String INDEX_OF_PREFIX = "indexOf(";

	private DataProviderUtilities() {
	}

	/**
	 * @return true for size, size(), length or length()
	 */
	public static boolean isCallForSize(String fieldName) {
		if (fieldName == null) {
			return false;
		}
		String name = fieldName.trim();
		return "size".equals(name) || "size()".equals(name) || "length".equals(name) || "length()".equals(name);
	}

	/**
	 * @return true for isEmpty or isEmpty()
	 */
	public static boolean isCallForIsEmpty(String fieldName) {
		if (fieldName == null) {
			return false;
		}
		String name = fieldName.trim();
		return "isEmpty".equals(name) || "isEmpty()".equals(name);
	}

	/**
	 * @return true for indexOf(term)
	 */
	public static boolean isCallForIndexOf(String fieldName) {
		if (fieldName == null) {
			return false;
		}
		String name = fieldName.trim();
		return name.startsWith(INDEX_OF_PREFIX) && name.endsWith(")");
	}

	/**
	 * @return the term of indexOf(term), without surrounding quotes; null when not an indexOf call
	 */
	public static String getIndexOfTerm(String fieldName) {
		if (!isCallForIndexOf(fieldName)) {
			return null;
		}
		String name = fieldName.trim();
		String term = name.substring(INDEX_OF_PREFIX.length(), name.length() - 1).trim();
		if (term.length() >= 2) {
			char first = term.charAt(0);
			char last = term.charAt(term.length() - 1);
			if ((first == '"' || first == '\'') && first == last) {
				term = term.substring(1, term.length() - 1);
			}
		}
		return term;
	}
}
