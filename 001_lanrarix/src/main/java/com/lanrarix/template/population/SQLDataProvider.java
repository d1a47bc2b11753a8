/*
 * Holds one SQL row as SQLDataItem objects in its own map, layered over the inherited memory
 * store. String lookups check the item map first and fall back to the parent class only when the
 * key is absent. Keys pass through getRealKey both when stored and when read, so reads match the
 * stored form. When an item is set, boolean-like items are also copied into the inherited boolean
 * store. Debug output lists the items, then the inherited contents one level deeper.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A data provider to handle SQL output. 
 * @see SimpleSQLDataProviderPopulator
 * @see SQLDataItem
 *
 */
public class SQLDataProvider extends MemoryDataProvider{
    /**
     * Created lazily on the first setDataItem; null means no items yet, and every reader checks
     * for that before use.
     */
    private Map dataItems;
    
    /**
     * Stores the given SQLDataItem against the field name.
     * @param key the key of the item to store
     * @param value the item to store
     */
    public void setDataItem(String key, SQLDataItem value) {
        if(this.dataItems == null)
            this.dataItems = new HashMap();
        dataItems.put(getRealKey(key), value);
        // A null item is still put in the map as a present key, but it adds no boolean entry.
        if(value != null && value.isBooleanItem())
            setBoolean(key,value.getBooleanValue());
    }
    
    /**
     * @param key
     * @return the SQLDataItem corresponding to the given key
     */
    public SQLDataItem getDataItem(String key) {
        SQLDataItem value = null;
        if(key == null)
            return null;
        key = getRealKey(key);
        if (dataItems != null)
            value = (SQLDataItem) dataItems.get(key);
        return value;
    }
    
    /**
     * @param key
     * @return whether this has a data item stored with the given key
     */
    public boolean hasDataItem(String key) {
        boolean has = false;
        if (dataItems != null)
            has = dataItems.containsKey(getRealKey(key));
        return has;
    }     
    
    public String getString(String key) {
        String value = null;
        if(key == null)
            return null;
        key = getRealKey(key);
        // A key mapped to a null item counts as present here, so it yields null instead of falling
        // back to the inherited string.
        if (dataItems != null && dataItems.containsKey(key)) {
            SQLDataItem dataItem = (SQLDataItem) dataItems.get(key);
            if (dataItem != null){
                value = dataItem.item == null ? null : dataItem.item.toString();
                // Passes the raw value and its column class to the metadata collector along with
                // the returned text.
                DataProvisionMetaDataCollector.set(dataItem.item, dataItem.itemClass, null, null);
            }
        }else
            value = super.getString(key);
        return value;
    }
    
    public boolean hasStringKey(String key) {
        if(key == null)
            return false;
        key = getRealKey(key);
        return 
                dataItems != null && dataItems.containsKey(key) || 
                super.hasStringKey(key);
    }     
    
    boolean isEmpty() {
        if(dataItems != null) {
            for(Iterator iterator=dataItems.keySet().iterator(); iterator.hasNext(); ) {
                final String currentKey = (String) iterator.next();
                final SQLDataItem currentVal = (SQLDataItem)dataItems.get(currentKey);
                // Only a non-null item makes the provider non-empty. Keys holding null items, as
                // the populator stores for null column values, do not count.
                if(currentVal != null)
                    return false;
            }
        }
        
        return super.isEmpty(); 
    } 
    
    public String toString() {
        return toDebugString(0);
    }
    
    public String toDebugString(int level) {
        return toDebugString(level, true);
    }    
    
    
    public String toDebugString(int level, boolean showClass) {
        StringBuffer sb = new StringBuffer();
        // The indent is two spaces per level; for example, level 2 gives four spaces before each
        // line.
        for (int i = 0; i < level; i++)
            sb.append("  ");
        String offsetStr = sb.toString();
        sb = new StringBuffer();
        sb.append(offsetStr);
        if(showClass)
            sb.append(getClass().getName()).append('@').append(System.identityHashCode(this)).append('\n');
        if (dataItems != null && dataItems.size() != 0) {
            for (Iterator it = dataItems.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Each entry prints as key:text through getString, which also updates the metadata
                // collector.
                sb.append(offsetStr).append(key).append(":");
                if (value instanceof DataProvider)
                    sb.append("<DP>");
                else
                    sb.append(getString(String.valueOf(key)));
                sb.append('\n');
            }
        }
        
        // The inherited entries are appended with level + 1, so they sit one indent deeper than
        // this provider's items.
        sb.append(super.toDebugString(level + 1, showClass));
        
        
        return sb.toString();
    }
    
    public String toStringPretty() {
        return toDebugString(0, false);
    }
}
