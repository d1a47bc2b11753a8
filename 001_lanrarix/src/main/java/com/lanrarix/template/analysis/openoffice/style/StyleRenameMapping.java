package com.lanrarix.template.analysis.openoffice.style;

import java.util.HashMap;
import java.util.Map;

/**
 * A data structure that maps an original style name with a renamed style name.
 */
public class StyleRenameMapping
{
    /**
     * Keys are StyleMappingKey instances, not raw strings, so every lookup must wrap the name the
     * same way; values are the new style names.
     */
    private final Map styleNameMapping;


    /**
     * Constructor.
     */
    public StyleRenameMapping()
    {
        styleNameMapping = new HashMap();
    }



    /**
     * Adds the mapping - the entry may already exist, in which case it is
     * replaced.
     *
     * @param origStyleName the original style name.
     * @param newName the new style name
     */
    public void put(String origStyleName, String newName)
    {
        // A null original name is an allowed key; it hashes and compares like any other name.
        styleNameMapping.put(new StyleMappingKey(origStyleName), newName);
    }



    /**
     * Gets the mapping.
     *
     * @param origStyleName the original style name
     *
     * @return the new style name
     */
    public String get(String origStyleName)
    {
        // Returns null when no mapping was put for this name; a fresh key works because equality
        // is by name, not identity.
        return (String)styleNameMapping.get(new StyleMappingKey(
                                                origStyleName));
    }



    /**
     * An internal class that implements equals and hashCode in a
     * case-sensitive way so as to reflect the uniqueness of style mappings.
     * Only the style name is encapsulated in this class.
     */
    public static class StyleMappingKey
    {
        private final String origStyleName;

        /**
         * Constructor.
         *
         * @param origStyleName the original style name
         */
        public StyleMappingKey(String origStyleName)
        {
            this.origStyleName = origStyleName;
        }


        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Hash is 31 + name.hashCode(), and 31 for a null name; equal names always give equal
            // hashes, as HashMap requires.
            result =
                prime * result +
                    ((origStyleName == null) ? 0 : origStyleName.hashCode());
            return result;
        }


        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class match, so a subclass key never equals a StyleMappingKey even with the
            // same name.
            if (getClass() != obj.getClass())
                return false;
            StyleMappingKey other = (StyleMappingKey)obj;
            if (origStyleName == null)
            {
                if (other.origStyleName != null)
                    return false;
            } else if (!origStyleName.equals(other.origStyleName))
                return false;
            return true;
        }
    }
}
