/*
 * Answers settings by looking a key up in three layers: the JVM's System properties, then the
 * snapshot installed by initialise, then defaults read once from the classpath resource. The first
 * non-null value wins. Typed getters all go through getString, use their default for a missing or
 * blank value and parse the trimmed text otherwise. List getters split each key's value on a
 * literal separator, trim and drop empty entries, and may pass each entry through a
 * PropertyValueProcessor.
 */
package com.lanrarix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The Lanrarix settings.
 * <p>
 * Values come from the defaults in the lanrarix.properties resource, overlaid by the
 * Configuration given to initialise, and by System properties, which take precedence.
 * Settings can be read before initialise is called (the defaults and System properties
 * answer then).
 */
public class DMProperties {

	/**
	 * The resource holding the default settings.
	 */
	public static final String DEFAULTS_RESOURCE = "lanrarix.properties";

	/**
	 * Loaded during class initialisation. A missing resource leaves it empty, but a read error
	 * throws IllegalStateException and so fails loading this class.
	 */
	private static final Properties DEFAULTS = loadDefaults();

	/**
	 * Only ever replaced as a whole, never changed in place, so with volatile a reader sees either
	 * the old or the new snapshot.
	 */
	private static volatile Properties configured = new Properties();

	/**
	 * Transforms each value read from a list setting.
	 */
	public interface PropertyValueProcessor {
		String process(String value);
	}

	/**
	 * Resolves a leading home reference ("${home}") in each entry against the given home prefix.
	 */
	public static class LeadingHomePropertyValueProcessor implements PropertyValueProcessor {

		public static final String HOME_TOKEN = "${home}";

		private final String homePrefix;

		public LeadingHomePropertyValueProcessor(String homePrefix) {
			this.homePrefix = homePrefix;
		}

		public String process(String value) {
			if (value == null || !value.startsWith(HOME_TOKEN)) {
				return value;
			}
			// With homePrefix "/opt/app/", "${home}/conf" gives rest "/conf", trimmed to "conf",
			// so the result is "/opt/app/conf" with one slash; with "/opt/app" the slash is kept.
			String rest = value.substring(HOME_TOKEN.length());
			if (rest.startsWith("/") && homePrefix.endsWith("/")) {
				rest = rest.substring(1);
			}
			return homePrefix + rest;
		}
	}

	private static Properties loadDefaults() {
		Properties p = new Properties();
		try (InputStream in = DMProperties.class.getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE)) {
			if (in != null) {
				p.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read " + DEFAULTS_RESOURCE, e);
		}
		return p;
	}

	/**
	 * Initialise the settings from the given configuration (null for the defaults alone).
	 */
	public static void initialise(Configuration configuration) {
		Properties p = new Properties();
		if (configuration != null) {
			// Copies the entries at this moment, so later changes to the configuration's
			// properties are not seen until initialise runs again.
			p.putAll(configuration.getProperties());
		}
		configured = p;
	}

	/**
	 * Drop the configuration given to initialise.
	 */
	public static void release() {
		configured = new Properties();
	}

	public static String getString(String key) {
		// An empty key skips System.getProperty, which throws IllegalArgumentException for it;
		// Properties.getProperty below also reads a non-String value as absent.
		String value = key.isEmpty() ? null : System.getProperty(key);
		if (value == null) {
			value = configured.getProperty(key);
		}
		if (value == null) {
			value = DEFAULTS.getProperty(key);
		}
		return value;
	}

	public static String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public static String getString(String key, PropertyValueProcessor processor) {
		String value = getString(key);
		return processor == null ? value : processor.process(value);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key);
		// Any non-blank text other than "true" in any case gives false, for example "yes" or "1".
		return value == null || value.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int defaultValue) {
		String value = getString(key);
		// Non-numeric text such as "ten" throws NumberFormatException rather than falling back to
		// the default.
		return value == null || value.trim().length() == 0 ? defaultValue : Integer.parseInt(value.trim());
	}

	public static long getLong(String key, long defaultValue) {
		String value = getString(key);
		return value == null || value.trim().length() == 0 ? defaultValue : Long.parseLong(value.trim());
	}

	public static double getDouble(String key, double defaultValue) {
		String value = getString(key);
		return value == null || value.trim().length() == 0 ? defaultValue : Double.parseDouble(value.trim());
	}

	public static String[] getStringArray(String key, String separator) {
		return getStringArray(new String[] {key}, separator, null);
	}

	public static String[] getStringArray(String[] keys, String separator) {
		return getStringArray(keys, separator, null);
	}

	public static String[] getStringArray(String key, String separator, PropertyValueProcessor processor) {
		return getStringArray(new String[] {key}, separator, processor);
	}

	private static String[] getStringArray(String[] keys, String separator, PropertyValueProcessor processor) {
		List<String> values = new ArrayList<String>();
		for (String key : keys) {
			String value = getString(key);
			if (value == null) {
				continue;
			}
			// The separator is quoted, so "|" or "." split literally. For example, "a, b,,c" on
			// "," gives a, b, c, and keys with no value add nothing.
			for (String entry : value.split(java.util.regex.Pattern.quote(separator))) {
				entry = entry.trim();
				if (entry.length() > 0) {
					values.add(processor == null ? entry : processor.process(entry));
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}

	public static Set<String> getStringSet(String key, String separator, PropertyValueProcessor processor) {
		// Keeps the first occurrence of each entry, in the array's order.
		Set<String> set = new LinkedHashSet<String>();
		for (String value : getStringArray(key, separator, processor)) {
			set.add(value);
		}
		return set;
	}
}
