package com.lanrarix.template.analysis.list;

import java.io.Serializable;

/**
 * Holds the data about an automatically generated list style.<br>
 * Note that this could be either one of the system defined styles, or a derived
 * one.
 */
public class ListStyle implements Serializable {
    
    /**
     * The name is the only text that differs between a style and its derived copies.
     */
    private final String name;
    private final String prefixText;
    private final String suffixText;
    private final boolean derived;
    
    
    /**
     * Instantiates a new instance using the given parameters
     * 
     * @param name the name to use for the list style
     * @param prefixText the text to prefix the list style with
     * @param suffixText the text to suffix the list style with
     */
    public ListStyle(String name, String prefixText, String suffixText) {
        // Styles built this way are not marked derived.
        this(name, prefixText, suffixText, false);
    }

    
    
    
    /**
     * Instantiates a new instance using the given parameters
     * 
     * @param name the name to use for the list style
     * @param prefixText the text to prefix the list style with
     * @param suffixText the text to suffix the list style with
     * @param derived whether or not this list style is derived from another
     */
    public ListStyle(String name, String prefixText, String suffixText, boolean derived) {
        super();
        this.name = name;
        this.prefixText = prefixText;
        this.suffixText = suffixText;
        this.derived = derived;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the prefixText
     */
    public String getPrefixText() {
        return prefixText;
    }

    /**
     * @return the suffixText
     */
    public String getSuffixText() {
        return suffixText;
    }
    
    
    /**
     * @return the derived
     */
    public boolean isDerived() {
        return derived;
    }

    /**
     * Generate a new list style instance based on this one. We simply duplicate
     * the prefix and suffix, but give it a new name.
     * 
     * @param newName the name of the new style
     * @return the new derived style
     */
    public ListStyle deriveNewCopy(String newName) {
        // The copy keeps this style's prefix and suffix and is always marked derived, which is the
        // flag ListStyles.getDerivedStyles filters on.
        return new ListStyle(newName, prefixText, suffixText, true);
    }
    
    

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Renders as prefix, name, suffix. For example, prefix "(", name "a" and suffix ")" give
        // "(a)". A null part is appended as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(prefixText).append(name).append(suffixText);
        return sb.toString();
    }

    
    
}
