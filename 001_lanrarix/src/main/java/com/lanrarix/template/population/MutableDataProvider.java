package com.lanrarix.template.population;

import java.io.File;
import java.io.InputStream;

/**
 * A DataProvider whose values can be set.
 */
public interface MutableDataProvider extends DataProvider {

    public void setString(String key, String value);

    public void setBoolean(String key, boolean value);

    public void setImage(String key, File imageFile);

    public void setImage(String key, InputStream imageStream);

    /**
     * Appends dp to the list of providers under key.
     */
    public void addDataProvider(String key, DataProvider dp);
}
