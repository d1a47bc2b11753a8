/*
 * Resolves user-supplied locale text (a code, an ISO3 code, a display name, or a comma or
 * underscore form) to a Locale through case-insensitive lookup maps built once at class load. Each
 * map is filled first from the JDK's standard locale constants, then from the sorted NumberFormat
 * locales, and the first locale to claim a lowercased key keeps it. localeStringToLocale picks
 * between lookupSpecific and lookupByCountryOrLanguage, and the latter tries the single-term maps
 * in a fixed order. The static fields must stay in their current order, because the map builders
 * read SORTED_LOCALES and log while the class is initialising.
 */
package com.lanrarix.util.locale;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class LocaleUtils {

	private static final Logger log = LogManager.getLogger(LocaleUtils.class);

	/**
	 * Must be initialised before any lookup map below, since createLocaleLookup reads it during
	 * their construction.
	 */
	private static Locale[] SORTED_LOCALES = getSortedLocales();

	/**
	 * Keys look like "en,us,". A locale with no country or variant, such as Locale.ENGLISH, gets
	 * the key "en,,".
	 */
	private static final Map LOCALE_BY_LANGUAGE_COUNTRY_VARIANT = createLocaleLanguageAndCountryLookup(
			new KeyProvider() {
				public String getKey(Locale locale) {
					return new StringBuffer().append(locale.getLanguage())
							.append(",").append(locale.getCountry())
							.append(",").append(locale.getVariant()).toString();
				}
			});

	private static final Map LOCALE_BY_TOSTRING = createLocaleLanguageAndCountryLookup(
			new KeyProvider() {
				public String getKey(Locale locale) {
					return locale.toString();
				}
			});

	private static final Map LOCALE_BY_COUNTRY_CODE = createLocaleCountryLookup(new KeyProvider() {
		public String getKey(Locale locale) {
			return locale.getCountry();
		}
	});

	/**
	 * getISO3Country can throw MissingResourceException. The null returned then is skipped by
	 * addElement.
	 */
	private static final Map LOCALE_BY_ISO_COUNTRY_CODE = createLocaleCountryLookup(new KeyProvider() {
		public String getKey(Locale locale) {
			try {
			return locale.getISO3Country();
			} catch (MissingResourceException e) {
				return null;
			}
		}
	});

	/**
	 * Display names come from the default locale in effect when this class loads, so the keys are
	 * in that language.
	 */
	private static final Map LOCALE_BY_COUNTRY_NAME = createLocaleCountryLookup(new KeyProvider() {
		public String getKey(Locale locale) {
			return locale.getDisplayCountry();
		}
	});

	private static final Map LOCALE_BY_LANGUAGE_CODE = createLocaleLanguageLookup(new KeyProvider() {
		public String getKey(Locale locale) {
			return locale.getLanguage();
		}
	});

	private static final Map LOCALE_BY_ISO_LANGUAGE_CODE = createLocaleLanguageLookup(new KeyProvider() {
		public String getKey(Locale locale) {
			try {
				return locale.getISO3Language();
			} catch (MissingResourceException e) {
				return null;
			}
		}
	});

	private static final Map LOCALE_BY_LANGUAGE_NAME = createLocaleLanguageLookup(new KeyProvider() {
		public String getKey(Locale locale) {
			return locale.getDisplayLanguage();
		}
	});

	/**
	 * Country maps come before language maps, so "de" resolves through LOCALE_BY_COUNTRY_CODE to
	 * Locale.GERMANY (de_DE) rather than to the bare language locale.
	 */
	private static Map[] SINGLE_TERM_LOOKUP_ORDER = { LOCALE_BY_COUNTRY_CODE,
			LOCALE_BY_ISO_COUNTRY_CODE, LOCALE_BY_COUNTRY_NAME, LOCALE_BY_LANGUAGE_CODE,
			LOCALE_BY_ISO_LANGUAGE_CODE, LOCALE_BY_LANGUAGE_NAME };

	private interface KeyProvider {
		public String getKey(Locale locale);
	}

	/**
	 * Standard constants go in before the available locales so they win shared keys. For example,
	 * "ca" maps to Locale.CANADA, not CANADA_FRENCH, because CANADA is added first.
	 */
	private static Map createLocaleCountryLookup(KeyProvider keyProvider) {
		Map result = new HashMap();
		installStandardCountries(keyProvider, result);
		createLocaleLookup(keyProvider, result);
		return result;
	}

	private static Map createLocaleLanguageLookup(KeyProvider keyProvider) {
		Map result = new HashMap();
		installStandardLanguages(keyProvider, result);
		createLocaleLookup(keyProvider, result);
		return result;
	}

	private static Map createLocaleLanguageAndCountryLookup(KeyProvider keyProvider) {
		Map result = new HashMap();
		installStandardCountries(keyProvider, result);
		installStandardLanguages(keyProvider, result);
		createLocaleLookup(keyProvider, result);
		return result;
	}

	private static void installStandardCountries(KeyProvider keyProvider, Map addTo) {
		addElement(Locale.FRANCE, keyProvider, addTo);
		addElement(Locale.GERMANY, keyProvider, addTo);
		addElement(Locale.ITALY, keyProvider, addTo);
		addElement(Locale.JAPAN, keyProvider, addTo);
		addElement(Locale.KOREA, keyProvider, addTo);
		addElement(Locale.CHINA, keyProvider, addTo);
		addElement(Locale.PRC, keyProvider, addTo);
		addElement(Locale.TAIWAN, keyProvider, addTo);
		addElement(Locale.UK, keyProvider, addTo);
		addElement(Locale.US, keyProvider, addTo);
		addElement(Locale.CANADA, keyProvider, addTo);
		addElement(Locale.CANADA_FRENCH, keyProvider, addTo);
	}

	private static void installStandardLanguages(KeyProvider keyProvider, Map addTo) {
		addElement(Locale.ENGLISH, keyProvider, addTo);
		addElement(Locale.FRENCH, keyProvider, addTo);
		addElement(Locale.GERMAN, keyProvider, addTo);
		addElement(Locale.ITALIAN, keyProvider, addTo);
		addElement(Locale.JAPANESE, keyProvider, addTo);
		addElement(Locale.KOREAN, keyProvider, addTo);
		addElement(Locale.CHINESE, keyProvider, addTo);
		addElement(Locale.SIMPLIFIED_CHINESE, keyProvider, addTo);
		addElement(Locale.TRADITIONAL_CHINESE, keyProvider, addTo);
	}

	private static Locale[] getSortedLocales() {
		Locale[] locales = NumberFormat.getAvailableLocales();
		List toSort = Arrays.asList(locales);
		// Arrays.asList is backed by locales, so this sort reorders the array itself. A null
		// element sorts as the empty string.
		Collections.sort(toSort, new Comparator() {
			public int compare(Object o1, Object o2) {
				String l1 = (o1 == null ? "" : o1.toString());
				String l2 = (o2 == null ? "" : o2.toString());
				return l1.compareTo(l2);
			}
		});
		toSort.toArray(locales);
		return locales;
	}

	private static void createLocaleLookup(KeyProvider keyProvider, Map addTo) {
		Locale[] locales = SORTED_LOCALES;
		if (locales != null) {
			for (int i = 0; i < locales.length; i++) {
				addElement(locales[i], keyProvider, addTo);
			}
		}
	}

	/**
	 * Keys are lowercased so lookups ignore case. The first locale stored under a key is never
	 * replaced, which gives insertion order its priority. An empty key, or a RuntimeException
	 * thrown by the provider, skips only this locale.
	 */
	private static void addElement(Locale locale, KeyProvider keyProvider, Map addTo) {
		try {
			String key = keyProvider.getKey(locale);
			if (!StringUtilities.isEmpty(key)) {
				String keyLC = key.toLowerCase();
				if (!addTo.containsKey(keyLC)) {
					addTo.put(keyLC, locale);
				}
			}
		} catch (RuntimeException e) {
			log.warn("Error creating lookup",e);
		}
	}

	public static class UnknownLocaleException extends Exception {
		public UnknownLocaleException(String locale) {
			super(new StringBuffer().append("Unknown locale:\"").append(locale)
					.append("\"").toString());
		}
	}

	/**
	 * Returns null, without throwing, when StringUtilities.isEmpty reports the input empty.
	 * Otherwise it throws UnknownLocaleException when no map matches.
	 */
	public static Locale localeStringToLocale(String localeString)
			throws UnknownLocaleException {
		Locale specifiedLocale = null;
		if (!StringUtilities.isEmpty(localeString)) {
			boolean isPreciseForm = localeString.indexOf(',') != -1
					|| localeString.indexOf('_') != -1;
			if (isPreciseForm) {
				specifiedLocale = lookupSpecific(localeString);
			} else {
				specifiedLocale = lookupByCountryOrLanguage(localeString);
			}
			if (specifiedLocale == null) {
				throw new UnknownLocaleException(localeString);
			}
		}
		return specifiedLocale;
	}

	/**
	 * Returns the first hit across SINGLE_TERM_LOOKUP_ORDER, or null. A null name throws
	 * NullPointerException at toLowerCase.
	 */
	public static Locale lookupByCountryOrLanguage(String name) {
		String lcName = name.toLowerCase();
		Locale result = null;
		for (int i = 0; i < SINGLE_TERM_LOOKUP_ORDER.length; i++) {
			result = (Locale) SINGLE_TERM_LOOKUP_ORDER[i].get(lcName);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public static Locale lookupSpecific(String spec) {
		Locale locale = null;
		if (!StringUtilities.isEmpty(spec)) {
			spec = spec.toLowerCase();
			// Underscore forms are matched against Locale.toString, so "EN_us" finds Locale.US
			// through the key "en_us".
			if (spec.indexOf('_') != -1) {
				locale = (Locale) LOCALE_BY_TOSTRING.get(spec);				
			} else {
				int firstCommaIdx = spec.indexOf(',');
				if (firstCommaIdx != -1) {
					// Pads a single-comma spec to the three-field key form. "en,us" becomes
					// "en,us," and "en," becomes "en,,", which matches Locale.ENGLISH.
					boolean needsSecondComma = (firstCommaIdx == spec.length() - 1)
							|| spec.indexOf(',', firstCommaIdx + 1) == -1;
					if (needsSecondComma) {
						spec = new StringBuffer().append(spec).append(',')
								.toString();
					}
					// A spec of the form ",xx," names only a country. ",us" is padded to ",us,",
					// and the country code "us" is looked up on its own.
					if (spec.startsWith(",") && spec.endsWith(",")) {
						String countryCode = spec.substring(1,
								spec.length() - 1);
						locale = (Locale) LOCALE_BY_COUNTRY_CODE.get(countryCode);						
					} else {
						locale = (Locale) LOCALE_BY_LANGUAGE_COUNTRY_VARIANT
								.get(spec);						
					}
				} else {
					locale = (Locale) LOCALE_BY_LANGUAGE_CODE.get(spec);
				}
			}
		}
		return locale;
	}
}
