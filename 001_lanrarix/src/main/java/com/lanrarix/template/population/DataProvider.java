package com.lanrarix.template.population;

import java.io.InputStream;

/**
 * Source of the data a template is populated with: strings, booleans, images and
 * nested lists of providers, each looked up by key.
 */
public interface DataProvider {

    public String getString(String key);

    public boolean hasStringKey(String key);

    public boolean getBoolean(String key);

    public boolean hasBooleanKey(String key);

    public InputStream getImage(String key);

    public boolean hasImageKey(String key);

    /**
     * The index-th provider in the list under key.
     */
    public DataProvider getDataProvider(String key, int index);

    /**
     * The number of providers in the list under key.
     */
    public int getDataProviderCount(String key);

    public boolean hasDataProviderKey(String key);

    public String toStringPretty();
}
