package com.lanrarix.template.population;

import com.lanrarix.util.Equivalence;

/**
 * Stores a single value from an SQL recordset. Contains a copy of the SQL column class and the data item itself.
 * @see SQLDataProvider 
 * @see SimpleSQLDataProviderPopulator
 *
 */
public class SQLDataItem {
    /**
     * Never null once constructed. SQLDataProvider reads both fields directly.
     */
    final Class itemClass;
    final Object item;
    
    /**
     * Creates an SQLDataItem.
     * @param itemClass the class of the column
     * @param item the data item itself
     * @throws IllegalArgumentException if itemClass is null
     */
    public SQLDataItem(Class itemClass, Object item) throws IllegalArgumentException{
        if(itemClass == null)
            throw new IllegalArgumentException("Item class cannot be null.");
        this.itemClass = itemClass;
        this.item = item;
    }
    
    /**
     * Looks to see whether this data item is a boolean (i.e. it is a boolean or Boolean item, or the value can be coerced to a boolean).
     * @return whether the item represents a boolean
     */
    public boolean isBooleanItem() {
        // A declared boolean column counts even when the value is null. Otherwise the text of the
        // value must be "true" or "false", in any case.
        if(boolean.class.equals(itemClass) || Boolean.class.equals(itemClass)) 
            return true;
        else if(item == null) 
            return false;
        else {
            String stringValue = item.toString();
            return "true".equalsIgnoreCase(stringValue) || "false".equalsIgnoreCase(stringValue);
        }
    }
    
    /**
     * @return the boolean value of this data item. 
     */
    public boolean getBooleanValue(){
        // True when the item equals Boolean.TRUE or its text is "true", in any case.
        return Boolean.TRUE.equals(item) || (item != null && "true".equalsIgnoreCase(item.toString()));
    }
    
    public boolean equals(Object other){
        if(other == null || !(other instanceof SQLDataItem))
            return false;
        else{
            SQLDataItem otherItem = (SQLDataItem)other;
            return Equivalence.equivalentObjects(itemClass, otherItem.itemClass) && Equivalence.equivalentObjects(item, otherItem.item);
        }
    }
    
    public int hashCode() {
        // The null branch for itemClass cannot be taken for instances built by the constructor,
        // which rejects a null class.
        return (itemClass == null ? 1245231 : itemClass.hashCode()) + (item == null ? 214421 : item.hashCode());
    }    
    
}
