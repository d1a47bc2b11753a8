package com.lanrarix.aws.s3;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.web.service.common.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The S3 file operations of the service, over AWSConnection. A key names one object, or a folder:
 * an operation on a folder key (ending in '/', or with objects under key + '/') covers everything
 * under it.
 */
public class S3Helper
{
    /**
     * @param encrypt            ask S3 to encrypt the object at rest (AES256)
     * @param bucketOwnerControl give the bucket's owner full control (for a caller's own bucket)
     */
    public static void uploadFile(final String bucket, final String key, final File file,
            final boolean encrypt, final boolean bucketOwnerControl)
            throws S3InterfacingException, AmazonFailedException
    {
        uploadFile(bucket, key, file, encrypt, bucketOwnerControl, null);
    }

    public static void uploadFile(final String bucket, final String key, final File file,
            final boolean encrypt, final boolean bucketOwnerControl, final String contentType)
            throws S3InterfacingException, AmazonFailedException
    {
        final PutObjectRequest req = new PutObjectRequest(bucket, key, file)
                .withMetadata(objectMetadata(encrypt, contentType));
        if (bucketOwnerControl)
        {
            req.setCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
        }
        AWSConnection.getS3Connection().putObject(req);
    }

    public static void uploadFile(final S3FileId fileId, final File file, final boolean encrypt)
            throws S3InterfacingException, AmazonFailedException
    {
        uploadFile(fileId.getBucket(), fileId.getKey(), file, encrypt, false, null);
    }

    /**
     * The metadata values are stored coded by the coder (raw when it is null).
     */
    public static void uploadFile(final S3FileId fileId, final File file, final S3MetaData metaData,
            final Base64Coder coder, final String contentType, final boolean encrypt)
            throws S3InterfacingException, AmazonFailedException
    {
        final ObjectMetadata om = objectMetadata(encrypt, contentType);
        for (final Map.Entry<String, String> e : metaData.getMetaData().entrySet())
        {
            om.addUserMetadata(e.getKey(), coder == null ? e.getValue() : coder.encode(e.getValue()));
        }
        AWSConnection.getS3Connection()
                .putObject(new PutObjectRequest(fileId.getBucket(), fileId.getKey(), file).withMetadata(om));
    }

    /**
     * Writes the object into the file and returns its metadata, decoded by the coder (raw when it
     * is null).
     */
    public static S3MetaData downloadFile(final S3FileId fileId, final File file, final Base64Coder coder)
            throws S3InterfacingException, AmazonFailedException
    {
        final ObjectMetadata om = AWSConnection.getS3Connection()
                .getObject(new GetObjectRequest(fileId.getBucket(), fileId.getKey()), file);
        final Map<String, String> metaData = new HashMap<String, String>();
        for (final Map.Entry<String, String> e : om.getUserMetadata().entrySet())
        {
            metaData.put(e.getKey(), coder == null ? e.getValue() : coder.decode(e.getValue()));
        }
        return new S3MetaData(metaData);
    }

    public static void deleteFile(final S3FileId fileId) throws S3InterfacingException, AmazonFailedException
    {
        AWSConnection.getS3Connection().deleteObject(fileId.getBucket(), fileId.getKey());
    }

    /**
     * Creates the empty folder object (key + '/' unless the key ends in '/').
     */
    public static void createFolder(final String bucket, final String key)
            throws S3InterfacingException, AmazonFailedException, FolderCreateException
    {
        final String folderKey = key.endsWith("/") ? key : key + "/";
        final S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
        if (s3.doesObjectExist(bucket, folderKey))
        {
            throw new FolderCreateException("Folder already exists:" + bucket + "/" + folderKey);
        }
        final ObjectMetadata om = new ObjectMetadata();
        om.setContentLength(0);
        s3.putObject(new PutObjectRequest(bucket, folderKey, new ByteArrayInputStream(new byte[0]), om));
    }

    /**
     * Deletes the object, and with recursive everything under it as a folder.
     *
     * @return the deleted keys
     */
    public static String[] deletePath(final S3FileId fileId, final boolean recursive)
            throws S3InterfacingException, AmazonFailedException
    {
        final S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
        final List<String> keys = new ArrayList<String>();
        if (recursive)
        {
            keys.addAll(keysAt(s3, fileId.getBucket(), fileId.getKey()));
        }
        else
        {
            keys.add(fileId.getKey());
        }
        for (final String key : keys)
        {
            s3.deleteObject(fileId.getBucket(), key);
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Copies the object, or every object under the folder, to the destination key with the source
     * key replaced.
     *
     * @param srcVersionId version of a single source object, or null for the latest
     */
    public static void copyFiles(final String srcBucket, final String srcKey, final String srcVersionId,
            final String dstBucket, final String dstKey)
            throws S3InterfacingException, AmazonFailedException, CopyRenameException
    {
        copy(srcBucket, srcKey, srcVersionId, dstBucket, dstKey);
    }

    /**
     * As copyFiles, then deletes the sources.
     */
    public static FromToList moveFiles(final String srcBucket, final String srcKey, final String srcVersionId,
            final String dstBucket, final String dstKey)
            throws S3InterfacingException, AmazonFailedException, CopyRenameException
    {
        final List<String> srcKeys = keysAt(AWSConnection.getS3Connection(), srcBucket, srcKey);
        final FromToList moved = copy(srcBucket, srcKey, srcVersionId, dstBucket, dstKey);
        for (final String key : srcKeys)
        {
            AWSConnection.getS3Connection().deleteObject(srcBucket, key);
        }
        return moved;
    }

    private static FromToList copy(final String srcBucket, final String srcKey, final String srcVersionId,
            final String dstBucket, final String dstKey)
            throws S3InterfacingException, AmazonFailedException, CopyRenameException
    {
        final S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
        final List<String> keys = keysAt(s3, srcBucket, srcKey);
        if (keys.isEmpty())
        {
            throw new CopyRenameException("Nothing to copy at " + srcBucket + "/" + srcKey);
        }
        final FromToList result = new FromToList();
        for (final String key : keys)
        {
            final String toKey = dstKey + key.substring(srcKey.length());
            s3.copyObject(new CopyObjectRequest(srcBucket, key, key.equals(srcKey) ? srcVersionId : null,
                    dstBucket, toKey));
            result.add(key, toKey);
        }
        return result;
    }

    /**
     * The key itself if it exists, and every key under it as a folder.
     */
    private static List<String> keysAt(final S3ReliabilityLayer s3, final String bucket, final String key)
            throws S3InterfacingException, AmazonFailedException
    {
        final List<String> keys = new ArrayList<String>();
        for (final String k : s3.listKeys(bucket, key))
        {
            if (k.equals(key) || key.endsWith("/") || k.startsWith(key + "/"))
            {
                keys.add(k);
            }
        }
        return keys;
    }

    private static ObjectMetadata objectMetadata(final boolean encrypt, final String contentType)
    {
        final ObjectMetadata om = new ObjectMetadata();
        if (encrypt)
        {
            om.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }
        if (contentType != null)
        {
            om.setContentType(contentType);
        }
        return om;
    }
}
