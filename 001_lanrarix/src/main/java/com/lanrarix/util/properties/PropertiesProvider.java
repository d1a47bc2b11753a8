package com.lanrarix.util.properties;

/**
 * A source of named settings.
 */
public interface PropertiesProvider {

	/**
	 * @return the boolean value of the key, or defaultValue when it is not set
	 */
	boolean getBoolean(String key, boolean defaultValue);

	/**
	 * @return the value of the key, or defaultValue when it is not set
	 */
	String getString(String key, String defaultValue);

	/**
	 * @return true when the key has a value
	 */
	boolean hasKey(String key);
}
