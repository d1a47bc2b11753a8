/*
 * Stores, fetches, deletes, copies and renames images in S3 while keeping a local disk cache in
 * step. The S3 key is the shared reference, serving both as the cache path and as the identifier
 * sent through WebServerContext.publishImageChanged. Reads go through getImage, which downloads
 * into the cache on a miss. Writes, deletes, copies and moves act on S3 and then drop the affected
 * cache entries and publish a change for each, so later reads fetch fresh data.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.CopyRenameException;
import com.lanrarix.aws.s3.FolderCreateException;
import com.lanrarix.aws.s3.FromToList;
import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.aws.s3.S3MetaData;
import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3NoPermissionException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3NotFoundException;
import com.lanrarix.service.image.ImageDiskCache;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * For carrying out Image related i/o
 */
public class ImageRequestProcessor
{
  private static final Logger log = LogManager.getLogger(ImageRequestProcessor.class);

  /**
   * Replaces an image by deleting it first and then uploading it. The change notification is
   * published during the delete step, before the new file is uploaded.
   */
  public static void storeImage(File imageFile, S3FileId s3FileId, Map<String, String> metaData)
      throws S3InterfacingException, AmazonFailedException, IOException
  {
    // first attempt to delete any existing file
    deleteImage(s3FileId);

    // then perform the upload
    S3Helper.uploadFile(s3FileId, imageFile, new S3MetaData(metaData), Base64Coder.getCoder(), null, false);
  }

  /**
   * Clears the cached copy before deleting from S3 and only then publishes the key, so listeners
   * see the change after both copies are gone.
   */
  public static void deleteImage(S3FileId s3ImageId)
      throws S3InterfacingException, AmazonFailedException
  {
    deleteLocalCachedImage(s3ImageId);
    S3Helper.deleteFile(s3ImageId);
    WebServerContext.publishImageChanged(s3ImageIdToLocalImageReference(s3ImageId));

  }

  public static void deleteLocalCachedImage(S3FileId imageId)
  {
    ImageDiskCache.delete(s3ImageIdToLocalImageReference(imageId));
  }

  /**
   * The S3 key alone is the local reference, so images with the same key in different buckets
   * share one cache file.
   */
  private static String s3ImageIdToLocalImageReference(S3FileId image)
  {
    return image.getKey();
  }

  /**
   * Returns null if the cached file is absent at the check. Otherwise the caller owns the returned
   * stream and must close it.
   */
  public static InputStream getImageStream(S3FileId imageId) throws IOException, FileNotFoundException
  {
    InputStream in = null;
    File image = getImage(imageId);
    if (image.exists())
    {
      in = new FileInputStream(image);
    }
    return in;
  }

  /**
   * Downloads into the cache only on a miss, so a cached file is returned without contacting S3.
   * FileNotFoundException extends IOException, so a caller catching only IOException also receives
   * the not-found case.
   */
  public static File getImage(S3FileId imageId) throws IOException, FileNotFoundException
  {
    String path = s3ImageIdToLocalImageReference(imageId);
    File localImage = ImageDiskCache.getFile(path);
    // ensure it has been cached, throw if not possible or does not exist
    if (!localImage.exists())
    {
      try
      {
        // The file is checked again after the download because the download call can return
        // without creating it.
        S3Helper.downloadFile(imageId, localImage, Base64Coder.getCoder());
        // if it is still not there then throw
        if (!localImage.exists())
        {
          log.error("Unable to find image just cached:" + imageId);
          throw new IOException("Unable to locate image in cache:" + imageId.getOrigPath());
        }
      }
      catch (S3NotFoundException e)
      {
        log.info("Image does not exist on s3:" + imageId);
        // Only a missing S3 object becomes FileNotFoundException. Permission and interfacing
        // failures become a plain IOException tagged with a bracketed reason.
        throw new FileNotFoundException("Cannot find " + imageId.getOwnerType() + " image:" + imageId.getOrigPath());
      }
      catch (S3NoPermissionException e)
      {
        log.error("Unable to retrieve " + imageId, e);
        throw new IOException("Cannot get " + imageId.getOwnerType() + " image [permissions]:" + imageId.getOrigPath());
      }
      catch (AmazonFailedException e)
      {
        log.error("Unable to retrieve [interfacing1]:" + imageId, e);
        throw new IOException("Cannot get " + imageId.getOwnerType() + " image [interfacing1]:" + imageId.getOrigPath());
      }
      catch (S3InterfacingException e)
      {
        log.error("Unable to retrieve [interfacing2]:" + imageId, e);
        throw new IOException("Cannot get " + imageId.getOwnerType() + " image [interfacing2]:" + imageId.getOrigPath());
      }
    }
    return localImage;
  }

  public static void createImageFolder(S3FileId s3ImageFolderId)
      throws S3InterfacingException, AmazonFailedException, FolderCreateException
  {
    S3Helper.createFolder(s3ImageFolderId.getBucket(), s3ImageFolderId.getKey());
  }

  public static String[] deleteImageFolderFromS3(S3FileId s3ImageFolderId)
      throws S3InterfacingException, AmazonFailedException
  {
    return S3Helper.deletePath(s3ImageFolderId, true);
  }

  public static void copyImages(S3FileId s3ImageId, S3FileId s3NewImageId)
      throws S3InterfacingException, AmazonFailedException, CopyRenameException
  {
    // Only the destination key itself is evicted and published, not each file copied beneath it.
    S3Helper.copyFiles(s3ImageId.getBucket(), s3ImageId.getKey(), null, s3NewImageId.getBucket(), s3NewImageId.getKey());
    deleteLocalCachedImage(s3NewImageId);
    WebServerContext.publishImageChanged(s3ImageIdToLocalImageReference(s3NewImageId));

  }

  public static void renameImages(S3FileId s3ImageId, S3FileId s3NewImageId)
      throws S3InterfacingException, AmazonFailedException, CopyRenameException
  {
    // Unlike copyImages, every element the move reports is evicted individually.
    FromToList movedArray = S3Helper.moveFiles(s3ImageId.getBucket(), s3ImageId.getKey(), null,
      s3NewImageId.getBucket(), s3NewImageId.getKey());

    // get the list of all elements moved
    List<String> movedList = movedArray.getAllElements();

    // sort them by decreasing length. This forces the files to be processed before their respective paths.
    Collections.sort(movedList, new Comparator<String>()
    {
      @Override
      public int compare(String o1, String o2)
      {
        // Orders by descending length, so "a/b/c.png" (9 characters) sorts before "a/b/" (4
        // characters). Equal lengths keep their relative order because Collections.sort is stable.
        return o1.length() > o2.length() ? -1 : (o1.length() < o2.length() ? 1 : 0);
      }
    });

    for (String moved : movedList)
    {
      // directories have a trailing '/' so eliminate them
      if (moved.endsWith("/"))
      {
        // Folder entries end in '/' and have no cached image.
        continue;
      }

      // We are given the path through lanrarix ie removing account folder from bucket_key structure
      try
      {
        // A moved path that cannot be turned into an identifier is logged by the catch below and
        // skipped, so the remaining entries are still evicted.
        S3FileId origFileToDelete = S3FileIdFactory.fromLocalTemplateId(TemplateIdentifier.fromPath(moved));

        // if the local store does not have it then the following is NOP
        deleteLocalCachedImage(origFileToDelete);
        WebServerContext.publishImageChanged(s3ImageIdToLocalImageReference(origFileToDelete));
      }
      catch (InvalidParamException e)
      {
        log.error("Failed to create imageIdentifier to delete from [" + moved + "]", e);
      }
    }
  }

}
