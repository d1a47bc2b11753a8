package com.lanrarix.web.service.rest.template;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants pertaining to meta data interfaces for the web service implementation.
 * <p>
 * The values in this class are required to ensure the pertinent characters-sequences for the
 * case-insensitive matching are correct - make sure you know what you're doing if you change anything here.
 *
 */

public class WebServiceMetaDataKeys {
	public static final String META_DATA_KEY_TEMPLATE_DESC = "templateDescription";
	public static final String META_DATA_KEY_PLAIN_FIELD_PREFIX = "templatePlainTextFieldPrefix";
	public static final String META_DATA_KEY_PLAIN_FIELD_SUFFIX = "templatePlainTextFieldSuffix";
	public static final String META_DATA_KEY_DEV_MODE = "templateDevMode";
	public static final String META_DATA_KEY_TEMPLATE_HAS_ERRORS = "templateHasErrors";

	/**
	 * Maps each key's lower-case form to its advertised spelling, for example "templatedevmode" to
	 * "templateDevMode". The static block fills it once when the class loads.
	 */
	public static final Map<String, String> META_DATA_KEYS = new HashMap<String, String>();
	static {
		META_DATA_KEYS.put(META_DATA_KEY_TEMPLATE_DESC.toLowerCase(), META_DATA_KEY_TEMPLATE_DESC);
		META_DATA_KEYS.put(META_DATA_KEY_PLAIN_FIELD_PREFIX.toLowerCase(), META_DATA_KEY_PLAIN_FIELD_PREFIX);
		META_DATA_KEYS.put(META_DATA_KEY_PLAIN_FIELD_SUFFIX.toLowerCase(), META_DATA_KEY_PLAIN_FIELD_SUFFIX);
		META_DATA_KEYS.put(META_DATA_KEY_DEV_MODE.toLowerCase(), META_DATA_KEY_DEV_MODE);
		META_DATA_KEYS.put(META_DATA_KEY_TEMPLATE_HAS_ERRORS.toLowerCase(), META_DATA_KEY_TEMPLATE_HAS_ERRORS);
	}

	/**
	 * Simple look-up to adjust a key from a whatever-case to the advertised case.
	 * @param key the key in any case
	 * @return the advertised key, or the given key if it is not a known key
	 */
	public static String getKeyCorrectCase(String key) {
		// A null key throws NullPointerException here.
		String caseAdjusted = META_DATA_KEYS.get(key.toLowerCase());
		// Unknown keys come back unchanged, so "Foo" stays "Foo".
		caseAdjusted = (caseAdjusted == null) ? key : caseAdjusted;
		return caseAdjusted;
	}

}
