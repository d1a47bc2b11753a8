/*
 * Holds a tree of string values: flat key-value pairs, named child nodes, named lists of children,
 * and an unnamed list of children, with each map keeping insertion order.
 */
package com.lanrarix.web.service.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container of values for supplying structured data
 */
public class NestedDetails {
    /**
     * Only this map is created eagerly; the other three stay null until their first add, so their
     * getters may return null.
     */
    private Map<String, String> kvPairs = new LinkedHashMap<>();
    private Map<String, NestedDetails> subDetails;
    private Map<String, List<NestedDetails>> subLists;
    private List<NestedDetails> list;

    public NestedDetails() {
        // NOOP
    }

    /**
     * Copies each entry through put, so a null map leaves an empty node.
     */
    public NestedDetails( Map<String, String> baseEntries ) {
        if( baseEntries != null ) {
            for( Map.Entry<String, String> te : baseEntries.entrySet() ) {
                put( te.getKey(), te.getValue() );
            }
        }
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void put( String key, String value ) {
        kvPairs.put( key, value );
    }

    public void put( String key, NestedDetails newDetails ) {
        if( subDetails == null ) {
            subDetails = new LinkedHashMap<String, NestedDetails>();
        }
        subDetails.put( key, newDetails );
    }

    public void addToList( String key, NestedDetails item ) {
        if( subLists == null ) {
            subLists = new LinkedHashMap<String, List<NestedDetails>>();
        }
        // Creates the list for a key on first use, then appends; repeated keys share one list
        // rather than replacing it.
        List<NestedDetails> currentList = subLists.get( key );
        if( currentList == null ) {
            currentList = new ArrayList<NestedDetails>();
            subLists.put( key, currentList );
        }

        currentList.add( item );
    }

    public void addToList( NestedDetails item ) {
        if( list == null ) {
            list = new ArrayList<NestedDetails>();
        }
        list.add( item );
    }

    public Map<String, NestedDetails> getSubDetails() {
        return subDetails;
    }

    public Map<String, String> getKVPairs() {
        return kvPairs;
    }

    public Map<String, List<NestedDetails>> getSubLists() {
        return subLists;
    }

    public List<NestedDetails> getList() {
        return list;
    }
}
