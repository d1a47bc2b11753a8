/*
 * Keeps string properties in a map filled by set and reads them back as strings or booleans,
 * returning the default only when the key was never set.
 */
package com.lanrarix.util.properties;

import java.util.HashMap;
import java.util.Map;

public class SimplePropertiesProvider implements PropertiesProvider {
    private final Map props = new HashMap();

    public SimplePropertiesProvider() {
        super();
    }

    public void set(String key, String value) {
        props.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        if (hasKey(key)) {
            // Boolean.valueOf yields true only for "true" in any letter case, so a stored "yes" or
            // null gives false rather than the default.
            result = Boolean.valueOf((String) props.get(key)).booleanValue();
        }
        return result;
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        if (hasKey(key)) {
            result = (String)props.get(key);
        }
        return result;
    }

    public boolean hasKey(String key) {
        return props.containsKey(key);
    }
}
