/*
 * Answers bucket queries for location, versioning and encryption by delegating each call to the
 * S3ReliabilityLayer passed to the constructor. Each method converts the layer's three failure
 * types into InvalidRegionException, so callers handle only that checked exception.
 */
package com.lanrarix.aws.s3.region;

import com.lanrarix.aws.s3.S3ReliabilityLayer;

public class AwsS3BucketDetailsProvider implements BucketDetailsProvider
{
    private final S3ReliabilityLayer s3Connection;

    public AwsS3BucketDetailsProvider(final S3ReliabilityLayer s3Connection)
    {
        this.s3Connection = s3Connection;
    }

    @Override
    public String getBucketLocation(final String bucketName) throws InvalidRegionException
    {
        try
        {
            return s3Connection.getBucketLocation(bucketName);
        }
        catch (final S3ReliabilityLayer.S3NotFoundException e)
        {
            // A missing bucket gets its own message, and its cause is not attached. The
            // interfacing and Amazon failures below keep their cause.
            throw new InvalidRegionException("AWS bucket:" + bucketName + " is not found");
        }
        catch (final S3ReliabilityLayer.S3InterfacingException e)
        {
            throw new InvalidRegionException("Unable to get location of bucket:" + bucketName, e);
        }
        catch (final S3ReliabilityLayer.AmazonFailedException e)
        {
            throw new InvalidRegionException("Unable to get location of bucket:" + bucketName, e);
        }
    }

    /**
     * Same translation as getBucketLocation, with a message naming the versioning query.
     */
    @Override
    public boolean versioningEnabled(final String bucketName) throws InvalidRegionException
    {
        try
        {
            return s3Connection.isBucketVersioningEnabled(bucketName);
        }
        catch (final S3ReliabilityLayer.S3NotFoundException e)
        {
            throw new InvalidRegionException("AWS bucket:" + bucketName + " is not found");
        }
        catch (final S3ReliabilityLayer.S3InterfacingException e)
        {
            throw new InvalidRegionException("Unable to get versioning state of bucket:"
                    + bucketName, e);
        }
        catch (final S3ReliabilityLayer.AmazonFailedException e)
        {
            throw new InvalidRegionException("Unable to get versioning state of bucket:"
                    + bucketName, e);
        }
    }

    /**
     * Same translation again, with a message naming the encryption query.
     */
    @Override
    public boolean encryptionEnabled(final String bucketName) throws InvalidRegionException
    {
        try
        {
            return s3Connection.isBucketEncryptionEnabled(bucketName);
        }
        catch (final S3ReliabilityLayer.S3NotFoundException e)
        {
            throw new InvalidRegionException("AWS bucket:" + bucketName + " is not found");
        }
        catch (final S3ReliabilityLayer.S3InterfacingException e)
        {
            throw new InvalidRegionException("Unable to get encryption state of bucket:"
                    + bucketName, e);
        }
        catch (final S3ReliabilityLayer.AmazonFailedException e)
        {
            throw new InvalidRegionException("Unable to get encryption state of bucket:"
                    + bucketName, e);
        }
    }
}
