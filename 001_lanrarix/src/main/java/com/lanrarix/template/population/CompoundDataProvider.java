package com.lanrarix.template.population;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A composite DataProvider that manages a collection of DataProviders.
 * The CompoundDataProvider iterates over each of its internal DataProviders
 * until it finds one that can answer a query.
 * <br><br>
 * Bears some resemblance to the "Chain of Responsibility" design pattern.
 * <br>
 * 
 */
public class CompoundDataProvider implements DataProvider, Serializable {

    /**
     * Null until the first add; afterwards the order of entries is the lookup order for every
     * query. As a non-transient field, every contained provider must itself be serializable for
     * this object to serialize.
     */
    private DataProvider[] dataProviders = null;
    
    /**
     * default constructor, no initialisation
     */
    public CompoundDataProvider() {
    }
    
    /**
     * Add a new DataProvider to the composite collection
     * @param dp - the DataProvider to add (cannot be null)
     * @return this CompoundDataProvider for call chaining
     */
    public CompoundDataProvider addDataProvider(DataProvider dp) {
        if (dp == null) {
            throw new IllegalArgumentException("Cannot add a null DataProvider");
        }
        // Grow first so the new provider lands in the last slot, which is what getLastDataProvider
        // returns.
        expand(1);
        dataProviders[dataProviders.length-1] = dp;
        return this;
    }
    
    /**
     * @return the most recently added DataProvider, or null
     * if there are no managed DataProviders.
     */
    public DataProvider getLastDataProvider() {
        return (dataProviders == null || dataProviders.length == 0) ? null : dataProviders[dataProviders.length-1];
    }
    
    /**
     * Convenience method to add an Object (which may not need to
     * implement the DataProvider interface) by wrapping it in a ReflectiveDataProvider.
     * 
     * <br> Equivalent to 
     * <br> addDataProvider( {@link com.lanrarix.template.population.ReflectiveDataProvider#getInstance(Object)}
     * 
     * Assumes forgiving = true.
     * @param dp - the DataProvider to add (cannot be null)
     * @return this CompoundDataProvider for call chaining
     */
    public CompoundDataProvider addDataObject(Object dp) {
        return addDataObject(dp, true);
    }
    
    /**
     * Convenience method to add an Object (which may not need to
     * implement the DataProvider interface) by wrapping it in a ReflectiveDataProvider.
     * 
     * <br> Equivalent to 
     * <br> addDataProvider( {@link com.lanrarix.template.population.ReflectiveDataProvider#getInstance(Object,boolean)}
     * @param dp - the DataProvider to add (cannot be null)
     * @param forgiving
     * @return this CompoundDataProvider for call chaining
     */
    public CompoundDataProvider addDataObject(Object dp, boolean forgiving) {
        if (dp == null) {
            throw new IllegalArgumentException("Cannot add a null DataProvider");
        }
        
        expand(1);
        // An object that is already a DataProvider is stored as-is, and forgiving is ignored for
        // it.
        if (dp instanceof DataProvider) {
            dataProviders[dataProviders.length-1] = (DataProvider)dp;
        } else { 
            dataProviders[dataProviders.length-1] = ReflectiveDataProvider.getInstance(dp, forgiving);
        }
        return this;
    }
    
    /**
     * Add a new set of DataProviders to the composite collection.
     * @param dps new DataProviders to add.
     * @return this CompoundDataProvider for call chaining
     */
    public CompoundDataProvider addDataProviders(DataProvider[] dps) {
        if (dps == null) {
            throw new IllegalArgumentException("Cannot add a null DataProvider array");
        }
        for (int i=0; i < dps.length; i++) {
            if (dps[i] == null) {
                throw new IllegalArgumentException("Cannot add a null DataProvider");
            }
        }
        expand(dps.length);
        for (int i=0; i < dps.length; i++) {
            // Slots for the new batch are the last dps.length entries; with 3 existing providers
            // and 2 added, the array grows to 5 and this writes indexes 3 and 4.
            dataProviders[dataProviders.length-dps.length+i] = dps[i];
        }
        return this;
    }
    
    /**
     * Add a new set of DataProviders to the composite collection.
     * @param dps new DataProviders to add (must be a list of DataProviders)
     * @return this CompoundDataProvider for call chaining
     */
    public CompoundDataProvider addDataProviders(List dps) {
        if (dps == null) {
            throw new IllegalArgumentException("Cannot add a null DataProvider List");
        }
        int newCount = dps.size();
        for (int i=0; i < newCount; i++) {
            if (dps.get(i) == null) {
                throw new IllegalArgumentException("Cannot add a null DataProvider");
            }
        }
        expand(newCount);
        for (int i=0; i < newCount; i++) {
            Object newDP = dps.get(i);
            if (newDP == null) {
                throw new IllegalArgumentException("Cannot add a null DataProvider");
            }
            if (newDP instanceof DataProvider) {
                dataProviders[dataProviders.length-newCount+i] = (DataProvider) newDP;
            } else {
                // List elements that are not DataProviders are wrapped with the single-argument
                // getInstance, so no forgiving flag is passed here.
                dataProviders[dataProviders.length-newCount+i] = ReflectiveDataProvider.getInstance(newDP);
            }
        }
        return this;
    }
    
    /**
     * Grows by exactly nNewItems and copies the old references each time, so adding n providers
     * one by one copies 0+1+...+(n-1) entries in total.
     */
    private void expand(int nNewItems) {
        if (dataProviders==null) {
            dataProviders = new DataProvider[nNewItems];
        } else {
            DataProvider[] newDPArray = new DataProvider[dataProviders.length+nNewItems];
            System.arraycopy(dataProviders, 0, newDPArray, 0, dataProviders.length);
            dataProviders = newDPArray;
        }
    }
    
    /** 
     * Gets a boolean associated with the key.<br>
     * If the key/keys have not been found, will return false.
     * 
     * <br><br> Called once for each section, and once for each field - always
     * prefaced by a hasBoolean() call. 
     */
    @Override
    public boolean getBoolean(String key) {
        if (dataProviders != null) {
            // ask each dataProvider for a boolean
            for (int i=0; i < dataProviders.length; i++) {
                // Earlier-added providers take precedence; a later provider with the same boolean
                // key is never asked.
                if (dataProviders[i].hasBooleanKey(key)) {
                    return dataProviders[i].getBoolean(key);
                }
            }
        }
        // False here is indistinguishable from a stored false, so callers check hasBooleanKey
        // first.
        return false;
    }
    
    /** 
     * Called once for each DataProvider 
     * identified by hasDataProvider() to allow creation of 
     * a sub-population. Index is 0-based.
     * <br> It is safe to pass this method a DataProvider for any field indicated
     * by {@link #getDataProviderCount(String)}
     */
    @Override
    public DataProvider getDataProvider(String key, int index) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                // The first provider claiming the key answers alone; index is passed through
                // unchanged, and sub-providers from later providers with the same key are never
                // reached.
                if (dataProviders[i].hasDataProviderKey(key)) {
                    return dataProviders[i].getDataProvider(key, index);
                }
            }
        }
        return null;
    }
    
    /** 
     * The number of data providers that will be asked for this field.
     * Always prefaced by a hasDataProviderKey() call.
     */
    @Override
    public int getDataProviderCount(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasDataProviderKey(key)) {
                    // Consistent with getDataProvider: the count comes only from the first
                    // provider claiming the key, not a sum across providers.
                    return dataProviders[i].getDataProviderCount(key);
                }
            }
        }
        return 0;
    }
    
    /** returns an inputStream onto image data */
    @Override
    public InputStream getImage(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasImageKey(key)) {
                    return dataProviders[i].getImage(key);
                }
            }
        }
        // Null when no provider claims the key, which callers avoid by asking hasImageKey first.
        return null;
    }
    
    /** Get a string representation of the value identified by key */
    @Override
    public String getString(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasStringKey(key)) {
                    return dataProviders[i].getString(key);
                }
            }
        }
        // Null when no provider claims the key; hasStringKey distinguishes this from a provider
        // returning null.
        return null;
    }
    
    /** 
     * Is there a boolean with the given key?
     * Called before each getBoolean call.
     */
    @Override
    public boolean hasBooleanKey(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasBooleanKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Is there a sub-population (or sub-populations) for this key?
     *  <br><br>
     * Called before each getDataProvider() call.
     */
    @Override
    public boolean hasDataProviderKey(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasDataProviderKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Is there an embedded image for the given key?
     * Called before each getImage call.
     */
    @Override
    public boolean hasImageKey(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasImageKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** 
     * Is there a unit of data associated with this key?<br><br>
     * Called before each getString() call.
     */
    @Override
    public boolean hasStringKey(String key) {
        if (dataProviders != null) {
            for (int i=0; i < dataProviders.length; i++) {
                if (dataProviders[i].hasStringKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append('\n');
        // A never-filled collection and an empty one print the same.
        if ((dataProviders == null) || (dataProviders.length == 0)) {
            sb.append("<empty>");
        } else {
            for (int i=0; i < dataProviders.length; i++) {
                sb.append(" DP: ").append(i).append("  ");
                sb.append(dataProviders[i].toString());
            }
        }
        return sb.toString();
    }
    
    @Override
    public String toStringPretty() {
        StringBuffer sb = new StringBuffer();
        // Returns an empty string when there are no providers.
        if (dataProviders != null && dataProviders.length > 0) {
            for (int i=0; i<dataProviders.length; i++) {
                if (dataProviders[i]!=null) {
                    sb.append(dataProviders[i].toStringPretty());
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }
}
