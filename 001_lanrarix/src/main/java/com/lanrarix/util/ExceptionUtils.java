package com.lanrarix.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Helpers for describing exceptions.
 */
public class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * @return the class name of t without its package, e.g. "IOException"; null for null
	 */
	public static String getUnqualifiedExceptionClassName(Throwable t) {
		if (t == null) {
			return null;
		}
		String name = t.getClass().getName();
		int idx = name.lastIndexOf('.');
		return idx == -1 ? name : name.substring(idx + 1);
	}

	/**
	 * Follows the cause chain to its end (stopping on a cycle).
	 *
	 * @return the innermost cause, or t itself when it has none
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
		while (root != null && root.getCause() != null && root.getCause() != root && seen.add(root)) {
			root = root.getCause();
		}
		return root;
	}
}
