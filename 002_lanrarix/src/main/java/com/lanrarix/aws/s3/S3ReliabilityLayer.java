/*
 * Each S3 method wraps its single SDK call, or its loop of calls, in a lambda and passes it to
 * call() with a short text naming the operation and the object. That text begins every exception
 * message. The only state is the client given to the constructor. The versioning and encryption
 * checks catch chosen error codes inside their lambdas, so those codes become a false result
 * instead of an exception.
 */
package com.lanrarix.aws.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * The S3 calls of the service, turning the SDK's unchecked failures into checked ones: an error
 * answer from S3 is an S3InterfacingException (404 S3NotFoundException, 403
 * S3NoPermissionException), a request that got no usable answer is an AmazonFailedException.
 */
public class S3ReliabilityLayer
{
    /**
     * Base of the error-answer exceptions, so catching it also takes the 404 and 403 subclasses.
     */
    public static class S3InterfacingException extends Exception
    {
        public S3InterfacingException(final String msg, final Throwable cause)
        {
            super(msg, cause);
        }
    }

    public static class S3NotFoundException extends S3InterfacingException
    {
        public S3NotFoundException(final String msg, final Throwable cause)
        {
            super(msg, cause);
        }
    }

    public static class S3NoPermissionException extends S3InterfacingException
    {
        public S3NoPermissionException(final String msg, final Throwable cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Not a subclass of S3InterfacingException, so callers must catch both kinds.
     */
    public static class AmazonFailedException extends Exception
    {
        public AmazonFailedException(final String msg, final Throwable cause)
        {
            super(msg, cause);
        }
    }

    /** An S3 call whose SDK failures are mapped by call(). */
    private interface S3Call<T>
    {
        /**
         * Only unchecked exceptions can leave run(), and call() maps them; a call with no result
         * returns null.
         */
        T run();
    }

    private final AmazonS3 s3;

    public S3ReliabilityLayer(final AmazonS3 s3)
    {
        this.s3 = s3;
    }

    private static <T> T call(final String what, final S3Call<T> c)
            throws S3InterfacingException, AmazonFailedException
    {
        try
        {
            // AmazonServiceException is itself an SdkClientException, so the first catch takes
            // every S3 error answer and the second only what is left, such as a failed connection.
            return c.run();
        }
        catch (final AmazonServiceException e)
        {
            // For example, deleting a missing key could give "delete of b/k: NoSuchKey (404)".
            final String msg = what + ": " + e.getErrorCode() + " (" + e.getStatusCode() + ")";
            if (e.getStatusCode() == 404)
            {
                throw new S3NotFoundException(msg, e);
            }
            if (e.getStatusCode() == 403)
            {
                throw new S3NoPermissionException(msg, e);
            }
            // Any other status, for example 409 or 500, stays a plain S3InterfacingException.
            throw new S3InterfacingException(msg, e);
        }
        catch (final SdkClientException e)
        {
            throw new AmazonFailedException(what + ": " + e.getMessage(), e);
        }
    }

    public String getBucketLocation(final String bucketName)
            throws S3InterfacingException, AmazonFailedException
    {
        return call("location of " + bucketName, () -> s3.getBucketLocation(bucketName));
    }

    /**
     * False also when the S3 server does not implement the versioning call.
     */
    public boolean isBucketVersioningEnabled(final String bucketName)
            throws S3InterfacingException, AmazonFailedException
    {
        return call("versioning of " + bucketName, () -> {
            try
            {
                // A bucket whose versioning is suspended, or was never set, gives a status other
                // than Enabled and so false.
                return BucketVersioningConfiguration.ENABLED
                        .equals(s3.getBucketVersioningConfiguration(bucketName).getStatus());
            }
            catch (final AmazonServiceException e)
            {
                // This catch runs inside the lambda, so a NotImplemented answer never reaches
                // call(); every other error is rethrown and mapped there.
                if ("NotImplemented".equals(e.getErrorCode()))
                {
                    return false;
                }
                throw e;
            }
        });
    }

    /**
     * False when the bucket has no default encryption, or the S3 server does not implement the
     * call.
     */
    public boolean isBucketEncryptionEnabled(final String bucketName)
            throws S3InterfacingException, AmazonFailedException
    {
        return call("encryption of " + bucketName, () -> {
            try
            {
                // A configuration whose rule list is empty also counts as no default encryption.
                return !s3.getBucketEncryption(bucketName).getServerSideEncryptionConfiguration()
                        .getRules().isEmpty();
            }
            catch (final AmazonServiceException e)
            {
                // The second error code is what S3 answers when the bucket has no encryption
                // configuration at all.
                if ("NotImplemented".equals(e.getErrorCode())
                        || "ServerSideEncryptionConfigurationNotFoundError".equals(e.getErrorCode()))
                {
                    return false;
                }
                throw e;
            }
        });
    }

    public void putObject(final PutObjectRequest request)
            throws S3InterfacingException, AmazonFailedException
    {
        // The SDK's put result is dropped.
        call("upload to " + request.getBucketName() + "/" + request.getKey(), () -> s3.putObject(request));
    }

    public ObjectMetadata getObject(final GetObjectRequest request, final java.io.File file)
            throws S3InterfacingException, AmazonFailedException
    {
        return call("download of " + request.getBucketName() + "/" + request.getKey(),
                () -> s3.getObject(request, file));
    }

    public boolean doesObjectExist(final String bucketName, final String key)
            throws S3InterfacingException, AmazonFailedException
    {
        return call("lookup of " + bucketName + "/" + key, () -> s3.doesObjectExist(bucketName, key));
    }

    public void deleteObject(final String bucketName, final String key)
            throws S3InterfacingException, AmazonFailedException
    {
        call("delete of " + bucketName + "/" + key, () -> {
            s3.deleteObject(bucketName, key);
            // S3Call must return a value, so this void delete returns null.
            return null;
        });
    }

    public void copyObject(final CopyObjectRequest request)
            throws S3InterfacingException, AmazonFailedException
    {
        // The message names only the source, not the destination.
        call("copy of " + request.getSourceBucketName() + "/" + request.getSourceKey(),
                () -> s3.copyObject(request));
    }

    /**
     * All keys starting with the prefix, over as many list pages as it takes.
     */
    public List<String> listKeys(final String bucketName, final String prefix)
            throws S3InterfacingException, AmazonFailedException
    {
        // The whole paging loop runs inside one call, so a failure on any page throws and discards
        // the keys gathered so far.
        return call("list of " + bucketName + "/" + prefix, () -> {
            final List<String> keys = new ArrayList<String>();
            // The same request is sent for every page; only its continuation token changes between
            // requests.
            final ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName)
                    .withPrefix(prefix);
            ListObjectsV2Result res;
            do
            {
                res = s3.listObjectsV2(req);
                for (final S3ObjectSummary s : res.getObjectSummaries())
                {
                    keys.add(s.getKey());
                }
                // For example, 2500 matching keys at S3's default of 1000 per page take three
                // requests, and the third answer is not truncated.
                req.setContinuationToken(res.getNextContinuationToken());
            }
            while (res.isTruncated());
            // The keys come in the order S3 lists them; no match gives an empty list.
            return keys;
        });
    }
}
