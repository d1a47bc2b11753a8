/*
 * Answers property lookups from its own map first and falls back to the wrapped provider only when
 * the key is absent locally. A null delegate is tolerated and means there is no fallback. Local
 * values are added through the inherited set method.
 */
package com.lanrarix.util.properties;

public class ChainedPropertiesProvider extends SimplePropertiesProvider {

    private final PropertiesProvider delegate;

    private ChainedPropertiesProvider(PropertiesProvider delegate) {
        this.delegate = delegate;
    }

    public static ChainedPropertiesProvider wrap(PropertiesProvider delegate) {
        return new ChainedPropertiesProvider(delegate);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;

        // Presence decides the source, not value: a local key shadows the delegate even when its
        // value parses to false or is null.
        if (super.hasKey(key)) {
            result = super.getBoolean(key, defaultValue);
        } else if (delegate != null && delegate.hasKey(key)) {
            result = delegate.getBoolean(key, defaultValue);
        }

        return result;
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;

        if (super.hasKey(key)) {
            result = super.getString(key, defaultValue);
        } else if (delegate != null && delegate.hasKey(key)) {
            result = delegate.getString(key, defaultValue);
        }

        return result;
    }

    public boolean hasKey(String key) {
        return super.hasKey(key) || (delegate != null && delegate.hasKey(key));

    }
}
