package com.lanrarix.web.service.init;

import com.lanrarix.util.properties.PropertiesProvider;

/**
 * Makes {@link ServiceProperties} usable by any code
 * that wants to make use of properties (and indeed configuration
 * properties) which need loading from various locations.
 */
public class ServicePropertiesPropertiesProviderAdapter implements PropertiesProvider {

    /**
     * Every method forwards to ServiceProperties, so each one throws IllegalStateException until
     * ServiceProperties has been initialised.
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return ServiceProperties.getBoolean(key, defaultValue);
    }

    public String getString(final String key, final String defaultValue) {
        return ServiceProperties.getString(key, defaultValue);
    }

    public boolean hasKey(final String key) {
        return ServiceProperties.hasKey(key);
    }
}
