package com.lanrarix.util;

/**
 * Supplies a default date format when a date format setting is unset or blank.
 */
public class DefaultDateFormatPropertyValueProcessor implements DMProperties.PropertyValueProcessor {

	/**
	 * The default format: an ISO 8601 UTC timestamp, e.g. 2024-01-31T13:45:00Z.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final DefaultDateFormatPropertyValueProcessor INSTANCE = new DefaultDateFormatPropertyValueProcessor();

	private DefaultDateFormatPropertyValueProcessor() {
	}

	public static DefaultDateFormatPropertyValueProcessor getInstance() {
		return INSTANCE;
	}

	/**
	 * @return value, or DEFAULT_DATE_FORMAT when it is null or blank
	 */
	public String process(String value) {
		if (value == null || value.trim().length() == 0) {
			return DEFAULT_DATE_FORMAT;
		}
		return value;
	}
}
