/*
 * Produces numbered variants of file names, putting the counter before a known extension. With pdf
 * known, report.pdf yields report1.pdf and then report2.pdf, while data.xyz yields data.xyz1.
 * Counters are kept per exact name for the generator's lifetime and start at 1.
 */
package com.lanrarix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UniqueFileNameGenerator {

	private final Map counters = new HashMap();
	private final KnownFormatProvider knownExtensions;

	public UniqueFileNameGenerator(KnownFormatProvider knownExtensions) {
		this.knownExtensions = knownExtensions;
	} // end UniqueFileNameGenerator

	String[] splitExtension(String filename) {
		String[] result = null;
		int lastDotIdx = filename.lastIndexOf('.');
		if (lastDotIdx != -1) {
			String xtn = filename.substring(lastDotIdx);
			// The extension is checked without its dot but kept with the dot in the result.
			if (!xtn.isEmpty() && knownExtensions.isKnownExtension(xtn.substring(1))) {
				result = new String[] { filename.substring(0, lastDotIdx), xtn };
			}
		}
		if (result == null) {
			result = new String[] { filename, "" };
		}
		return result;
	} // end splitExtension

	public String generate(String fileName) {
		AtomicInteger i = (AtomicInteger) counters.get(fileName);

		if (i == null) {
			i = new AtomicInteger(0);
			counters.put(fileName, i);
		}
		String[] split = splitExtension(fileName);
		String name = new StringBuffer().append(split[0]).append(i.incrementAndGet()).append(split[1]).toString();
		return name;
	}

	public static interface KnownFormatProvider {

		public boolean isKnownExtension(String extension);

	} // end KnownFormatProvider

} // end UniqueFileNameGenerator
