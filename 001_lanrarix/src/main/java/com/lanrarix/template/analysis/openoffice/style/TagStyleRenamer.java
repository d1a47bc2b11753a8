package com.lanrarix.template.analysis.openoffice.style;

import com.lanrarix.util.WritableCharArray;

import java.io.IOException;

/**
 * Tag processors (i.e. TagStyleRenamer instances) are responsible for
 * renaming styles.
 *
 * Instances of this interface process a particular tag.
 */
public interface TagStyleRenamer
{
    /**
     * Returns true if the tag handler supports a style-display-name attribute
     * in the case that the style-name attribute of a style:style tag name
     * contains illegal characters (typically spaces).
     *
     * @return true if supports style-display-name attribute
     */
    public boolean supportsStyleDisplayNameAttribute();


    /**
     * Collect phase - the tag was encountered and needs to be added to the
     * style mapping.
     *
     * @param tag the tag encountered
     * @param mapping the mapping
     * @param uniquerToken a token to ensure uniqueness across multiple renames
     *
     * @throws IOException could not process the tag
     */
    public void collect(WritableCharArray tag, StyleRenameMapping mapping,
                        String uniquerToken) throws IOException;


    /**
     * Each handler is associated with a prefix that identifies the
     * tags for which it is responsible.
     *
     * @return the leading-characters of any tags it is responsible for
     */
    public String getTagPrefix();
}
