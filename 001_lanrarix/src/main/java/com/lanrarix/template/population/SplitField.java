package com.lanrarix.template.population;

public class SplitField {
    public DataProvider dp;
    public String fieldName;
    public String dpName;
    
    public SplitField(DataProvider dp, String fieldName, String dpName){
        this.dp = dp;
        this.fieldName = fieldName;
        this.dpName = dpName;
    }
    
    /**
     * For a given fieldName, finds the data provider that contains the field and further formats the fieldname.
     * @param fieldName the fieldName from the template
     * @param sourceDP the source data provider
     * @return a SplitField object, or null if the field can't be split (i.e. default behaviour.)
     */
    public static SplitField splitIfNested(String fieldName, DataProvider sourceDP){
        // Splits at the first dot only. For example, "a.b.c" gives container "a" and field "b.c".
        int dotIdx = fieldName.indexOf('.');
        if (dotIdx != -1) { 
            // A leading dot or a trailing dot is rejected. For example, "a.b" has its dot at 1,
            // which is not greater than 3 - 2, so it passes.
            if (dotIdx == 0 || dotIdx > fieldName.length() - 2)
                throw new IllegalArgumentException("fieldName \"" + fieldName + "\" dot is in unexpected location");
            String containerName = fieldName.substring(0, dotIdx);
            String newFieldName = fieldName.substring(dotIdx + 1);

            // A container with no bracket uses the first instance.
            int dpLookupIndex = 0;
            if (containerName.charAt(containerName.length() - 1) == ']') {
                NameIndexPair niPair = NameIndexPair.getNameIndexPair(containerName, fieldName);
                containerName = niPair.name;
                dpLookupIndex = niPair.index;
                // An out-of-range index returns a SplitField with a null provider, not an
                // exception.
                if (dpLookupIndex < 0 || dpLookupIndex >= sourceDP.getDataProviderCount(containerName))
                    return new SplitField(null, newFieldName, containerName);
            }
            
            DataProvider dp = sourceDP.getDataProvider(containerName, dpLookupIndex);
            return new SplitField(dp, newFieldName, containerName);
        }else if(fieldName.endsWith("]")) {
            NameIndexPair niPair = NameIndexPair.getNameIndexPair(fieldName, fieldName);
            return new SplitField(sourceDP.getDataProvider(niPair.name, niPair.index), null, niPair.name);
        }else
            return null;
        
    }
    
}
