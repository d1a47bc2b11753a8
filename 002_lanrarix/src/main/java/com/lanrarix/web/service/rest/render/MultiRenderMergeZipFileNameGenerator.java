package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.StringUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out zip entry names and numbers repeats of a name; counters is a plain HashMap, so confine
 * each generator to one thread.
 */
public class MultiRenderMergeZipFileNameGenerator {
	
	
	private final String baseName;
	private final ConversionFormat format;
	private final Map<String, AtomicInteger> counters = new HashMap<String, AtomicInteger>();
	private final Set<String> usedNames = new HashSet<String>();
	
	public MultiRenderMergeZipFileNameGenerator(String baseName, ConversionFormat format) {
		this.baseName = stripExtn(baseName, format);
		this.format = format;
		
	}
	
	/**
	 * Strips the first matching extension, comparing the lower-cased name with each extension as
	 * given; with extension ".pdf", "Report.PDF" becomes "Report". A null name or format is
	 * returned unchanged.
	 */
	static String stripExtn(String name, ConversionFormat format) {
		if (name == null || format == null) {
			return name;
		}
		
		final String[] xtns = new String[]{
				format.getExtension(),
				format.getAlternateExtension()				
		};
		
		for(String xtn : xtns) {
			if (xtn != null && name.toLowerCase().endsWith(xtn)) {
				name = name.substring(0,  name.length()-xtn.length());
				break;
			}
		}
		return name;
	}
	
	public String generate() {
		return generateDirect(baseName);
	}
	
	// use the name override if its not an empty string, otherwise use base name
	public String generate(String override) {
		return generateDirect(stripExtn(override, format));
	}
	
	/**
	 * First use of a name gets no number, later uses get 1, 2, and so on: "a.pdf", "a1.pdf",
	 * "a2.pdf". A number whose name is already taken is skipped. An empty name falls back to the base name.
	 */
	private String generateDirect(String fileNameSansExtension) {
		String workingName = StringUtilities.isEmpty(fileNameSansExtension) ? baseName : fileNameSansExtension;		
		AtomicInteger i = counters.get(workingName);
		String name;
		// first render of this type?
		if (i == null) {
			name = workingName+format.getExtension();
			i = new AtomicInteger(0);
			counters.put(workingName,  i);
		} else {
			name = workingName+(i.incrementAndGet())+format.getExtension();
		}
		while (!usedNames.add(name)) {
			name = workingName+(i.incrementAndGet())+format.getExtension();
		}
		return name;
	}
}
