package com.lanrarix.aws.s3.region;

/**
 * Bucket lookups used for region handling. Each method declares InvalidRegionException as its only
 * checked failure, including for a bucket that does not exist.
 */
public interface BucketDetailsProvider
{
    /**
     * Retrieve the AWS region for the given bucket.
     * 
     * @param bucketName
     * @throws InvalidRegionException
     */
    String getBucketLocation(final String bucketName) throws InvalidRegionException;

    /**
     * True if the AWS bucket has versioning enabled.
     * 
     * @param bucketName
     * @throws InvalidRegionException
     */
    boolean versioningEnabled(final String bucketName) throws InvalidRegionException;

    /**
     * True if the AWS bucket has encryption enabled.
     * 
     * @param bucketName
     * @throws InvalidRegionException
     */
    boolean encryptionEnabled(final String bucketName) throws InvalidRegionException;
}
