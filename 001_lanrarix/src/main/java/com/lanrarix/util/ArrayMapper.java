package com.lanrarix.util;

/**
 * Reorders arrays by a position table.
 */
public class ArrayMapper {

	private ArrayMapper() {
	}

	/**
	 * Builds an array where position N holds data[mapping[N]]. The result has data's length;
	 * a position past the table, or whose table entry is past the data, keeps data[N].
	 */
	public static char[] map(char[] data, int[] mapping) {
		char[] result = new char[data.length];
		for (int n = 0; n < data.length; n++) {
			if (n < mapping.length && mapping[n] >= 0 && mapping[n] < data.length) {
				result[n] = data[mapping[n]];
			} else {
				result[n] = data[n];
			}
		}
		return result;
	}

	/**
	 * @return the inverse table, where result[mapping[N]] == N; entries the table does not
	 *         reach map to themselves
	 */
	public static int[] reverseMapping(int[] mapping) {
		int[] reverse = new int[mapping.length];
		for (int i = 0; i < reverse.length; i++) {
			reverse[i] = i;
		}
		for (int n = 0; n < mapping.length; n++) {
			if (mapping[n] >= 0 && mapping[n] < reverse.length) {
				reverse[mapping[n]] = n;
			}
		}
		return reverse;
	}
}
