package com.lanrarix.aws.s3;

/**
 * An object (or folder, when the key ends in '/') in an S3 bucket.
 */
public class S3Item
{
    private final String bucket;
    protected final String key;

    public S3Item(final String bucket, final String key)
    {
        this.bucket = bucket;
        this.key = key;
    }

    public String getBucket()
    {
        return bucket;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return "s3://" + bucket + "/" + key;
    }
}
