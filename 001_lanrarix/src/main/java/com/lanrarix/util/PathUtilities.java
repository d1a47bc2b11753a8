/*
 * Joins two path strings with a single '/' between them, turning every backslash into '/' and
 * collapsing separator runs, including across the join. A null side counts as empty, and null is
 * returned only when both are null. E.g. ("a\\b", "c") gives "a/b/c" and ("a/", "/c") gives "a/c".
 */
package com.lanrarix.util;

public class PathUtilities {

	public static String combinePath(String leading, String trailing) {
		if (leading == null && trailing == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int len = leading == null ? 0 : leading.length();
		if (len>0) {
			for (int i=0;i<len;i++) {
				final int sbLen = sb.length();
				final char ch = leading.charAt(i);
				if (ch == '\\' || ch == '/') {
					// unify separators
					if (sbLen == 0 || sb.charAt(sbLen-1) != '/') {
						sb.append('/');
					}
				}
				else {
					sb.append(ch);
				}
			}
		}
		// if sb doesn't end in a separator, '/' may be required
		boolean mayInsertSeparator = false;
		final int sbLen = sb.length();
		if (sbLen>0 && sb.charAt(sbLen-1)!='/') {
			mayInsertSeparator = true;
		}
		len = trailing == null ? 0 : trailing.length();
		if (len>0) {
			for (int i=0;i<len;i++) {
				final int sbLen1 = sb.length();
				final char ch = trailing.charAt(i);
				if (ch == '\\' || ch == '/') {
					// unify separators
					if (sbLen1 == 0 || sb.charAt(sbLen1-1) != '/') {
						sb.append('/');
					}
				}
				else {
					// Only a non-separator first character of trailing needs an inserted '/'; a
					// leading separator is handled by the branch above.
					if (i==0 && mayInsertSeparator) {
						sb.append('/');
					}
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
	
}
