/*
 * Keeps a registry of list styles keyed by style name, backed by a HashMap from name to ListStyle.
 * A name can be registered blank, holding null, so get cannot tell a blank name from an unknown
 * one, while containsKey can. Derived styles live in the same map and are picked out by
 * getDerivedStyles.
 */
package com.lanrarix.template.analysis.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListStyles implements Serializable {

    
    private Map styles;
    
    
    
    
    public ListStyles() {
        super();
        styles = new HashMap();
    }





    /**
     * @param styleName
     * @param preNameText
     * @param postNameText
     */
    public void add(String styleName, String preNameText, String postNameText) {
        // Replaces any entry already under this name, blank or derived, with a non-derived style.
        styles.put(styleName, new ListStyle(styleName, preNameText, postNameText));
    }

    public void addBlank(String styleName) {
        // Only an absent or already blank name is touched, so a real style is never replaced by a
        // blank.
        if (styles.get(styleName) == null) {
            styles.put(styleName, null);
        }
    }


    /**
     * @param styleName
     * @return the style registered under the given name, or null
     */
    public ListStyle get(String styleName) {
        return (ListStyle) styles.get(styleName);
    }
    
    
    
    public void addDerivedStyle(ListStyle newStyle) {
        styles.put(newStyle.getName(), newStyle);
    }
    
    
    public boolean containsKey(Object key) {
        return styles.containsKey(key);
    }

    /**
     * @return the derived styles
     */
    public List getDerivedStyles() {
        // The order of the returned list follows the HashMap's iteration and is not defined.
        List derived = new ArrayList();
        ListStyle ls;
        for (Iterator it = styles.values().iterator();it.hasNext();) {
            ls = (ListStyle) it.next();
            // blank entries are stored as null
            if (ls != null && ls.isDerived()) {
                derived.add(ls);
            }
        }
        return derived;
    }
    
    
    
    
}
