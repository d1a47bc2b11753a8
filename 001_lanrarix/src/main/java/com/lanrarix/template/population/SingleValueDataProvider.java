/*
 * Exposes a single wrapped object as a data provider that answers every key with that same object.
 * Strings are the object formatted by the data format manager, using the requested field name.
 * Booleans are its text compared with "true". An image exists only when the object is an
 * InputStream, and there are never nested providers. Each accessor logs its call before answering.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;

/**
 * This data provider wraps a single object. It is intended to be nested within a sequence to act as a simple block
 * (m/comma)-separated list. Nesting allows sequences of arbitrary depth.
 * 
 */
public class SingleValueDataProvider extends ReflectiveDataProvider {

    private static final Logger log = LogManager.getLogger(SingleValueDataProvider.class);

    protected SingleValueDataProvider(Object delegate, boolean forgiving, DataFormatManager dataFormatManager) {
        super(delegate, forgiving, dataFormatManager);
    }

    public String getString(String fieldName) {
        logCall(log, "getString", fieldName);
        DataProvisionMetaDataCollector.set(reflectedDelegate, reflectedDelegateClass, reflectedDelegateClass,
                reflectedDelegate);
        return this.dataFormatManager.format(reflectedDelegateClass, reflectedDelegate, fieldName,
                reflectedDelegateClass);
    }

    public boolean hasStringKey(String fieldName) {
        logCall(log, "hasStringKey", fieldName);
        // The key is ignored; only a null delegate makes a string absent.
        return reflectedDelegate != null;
    }

    public boolean getBoolean(String key) {
        logCall(log, "getBoolean", key);
        // Any delegate whose text is not "true" in any case gives false, including a null
        // delegate, whose text is "null".
        return Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(reflectedDelegate)));
    }

    public InputStream getImage(String key) {
        logCall(log, "getImage", key);
        if (reflectedDelegate instanceof InputStream)
            return (InputStream) reflectedDelegate;
        else
            return null;
    }

    public boolean hasBooleanKey(String key) {
        logCall(log, "hasBooleanKey", key);
        return reflectedDelegate != null;
    }

    public boolean hasImageKey(String key) {
        logCall(log, "hasImageKey", key);
        return reflectedDelegate instanceof InputStream;
    }

    public boolean hasDataProviderKey(String key) {
        logCall(log, "hasDataProviderKey", key);
        // Always reports no sub-providers, consistent with getDataProviderCount returning 0 and
        // getDataProvider returning null.
        return false;
    }

    public DataProvider getDataProvider(String key, int instance) {
        logCall(log, "getDataProvider", key, Integer.valueOf(instance));
        return null;
    }

    public int getDataProviderCount(String key) {
        logCall(log, "getDataProviderCount", key);
        return 0;
    }

}
