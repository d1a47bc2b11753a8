package com.lanrarix.aws.s3;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * User metadata of an S3 object. S3 hands the keys back in lower case, so lookups ignore case.
 */
public class S3MetaData
{
    private final Map<String, String> metaData = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public S3MetaData(final Map<String, String> metaData)
    {
        if (metaData != null)
        {
            this.metaData.putAll(metaData);
        }
    }

    /**
     * @return the value for the key in any case, or null
     */
    public String get(final String key)
    {
        return metaData.get(key);
    }

    public Map<String, String> getMetaData()
    {
        return Collections.unmodifiableMap(metaData);
    }
}
