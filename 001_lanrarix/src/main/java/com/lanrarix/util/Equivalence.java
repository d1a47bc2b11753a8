package com.lanrarix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Null-safe equality helpers.
 */
public class Equivalence {

	private Equivalence() {
	}

	/**
	 * @return true when both are null, or both are non-null and equal
	 */
	public static boolean equivalentObjects(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * @return true when both are null or both are non-null
	 */
	public static boolean bothNullOrBothNotNull(Object o1, Object o2) {
		return (o1 == null) == (o2 == null);
	}

	/**
	 * Compares two streams byte by byte, reading both to the end. Both null counts as equal;
	 * a read error gives false. The streams are not closed.
	 */
	public static boolean inputStreamsEqual(InputStream in1, InputStream in2) {
		if (in1 == in2) {
			return true;
		}
		if (in1 == null || in2 == null) {
			return false;
		}
		try {
			int b1;
			int b2;
			do {
				b1 = in1.read();
				b2 = in2.read();
				if (b1 != b2) {
					return false;
				}
			} while (b1 != -1);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return true when both are null, or have equal length and equivalent elements
	 */
	public static boolean equivalentStringArrays(String[] a1, String[] a2) {
		return equivalentObjectArrays(a1, a2);
	}

	/**
	 * @return true when both are null, or equal ignoring case
	 */
	public static boolean equivalentStringsIgnoreCase(String s1, String s2) {
		if (s1 == s2) {
			return true;
		}
		if (s1 == null || s2 == null) {
			return false;
		}
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * @return true when both are null, or have equal length and equivalent elements
	 */
	public static boolean equivalentObjectArrays(Object[] a1, Object[] a2) {
		if (a1 == a2) {
			return true;
		}
		if (a1 == null || a2 == null || a1.length != a2.length) {
			return false;
		}
		for (int i = 0; i < a1.length; i++) {
			if (!equivalentObjects(a1[i], a2[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a hash code from the elements, consistent with equivalentObjectArrays; 0 for null
	 */
	public static int hashCodeObjectArray(Object[] array) {
		if (array == null) {
			return 0;
		}
		int hash = 1;
		for (int i = 0; i < array.length; i++) {
			hash = 31 * hash + (array[i] == null ? 0 : array[i].hashCode());
		}
		return hash;
	}
}
