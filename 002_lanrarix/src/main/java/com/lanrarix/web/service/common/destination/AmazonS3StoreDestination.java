/*
 * Describes one request to store rendered files in S3, either in the account environment's own
 * storage or in a caller-named bucket and key. The constructor runs the up-front checks and stores
 * a failure in epicFail, which isValid and getInvalidDetails expose; execute itself does not
 * consult epicFail. execute uploads each file under the key and returns the failure that stopped
 * it, or null when every upload succeeds. The other getters report the output formats, the key as
 * the file name, and a short type label.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * S3 Store destination
 */
public class AmazonS3StoreDestination implements StoreDestination
{
   private static final Logger log = LogManager
       .getLogger(AmazonS3StoreDestination.class);

   /**
    * Set by the constructor when a check fails; null means the destination is valid. It is not
    * final because only some paths assign it.
    */
   private ServiceResultFailure epicFail;

   private final String bucket;
   private final String key;
   private final boolean useDefaultStorage;
   private final String originalStoreToString;
   private final ConversionFormat[] overridingFormats;

   /**
    * Each of the first three checks returns early and leaves overridingFormats null. The
    * account-plan checks only record the failure and then fall through to format resolution, so a
    * plan failure still yields formats.
    */
   public AmazonS3StoreDestination(ConversionFormat[] overridingFormats,
                                   final String bucket,
                                   final String key,
                                   final String requestId,
                                   final boolean useDefaultStorage,
                                   final String originalStoreToString,
                                   final AccountEnvironment accountEnv)
   {
      this.bucket = bucket;
      this.useDefaultStorage = useDefaultStorage;
      this.originalStoreToString = originalStoreToString;
      this.key = key;

      // validateConversionFormats returns -1 when every format is acceptable, otherwise the index
      // of the bad one. For example, an index of 2 produces "at idx:2" in the message.
      int badIdx = StoreDestinationHelper
          .validateConversionFormats(overridingFormats);
      if (badIdx != -1)
      {
         String msg = "One of the formats (at idx:" +
                      badIdx + ") specified is not valid in [" +
                      originalStoreToString + "]";
         log.error(msg);
         epicFail = new ServiceResultFailure(
             null, msg,
             "1001", true, requestId);
         this.overridingFormats = null;
         return;
      }

      // If the mode of storage has been disabled for cloud
      if (useDefaultStorage &&
          !WebServerContext.isStoreToLanrarixCloudEnabled())
      {
         String msg = "Cloud storage is not available";
         log.error("Cloud storage is not available");
         epicFail = new ServiceResultFailure(
             null,
             "Cloud storage is not available", "1001", true, requestId);
         this.overridingFormats = null;
         return;
      }

      // If the mode of storage has been disabled for external S3
      if (!useDefaultStorage &&
          !WebServerContext.isStoreToS3Enabled())
      {
         String msg = "Cloud storage is not available";
         log.error("Cloud storage is not available");
         epicFail = new ServiceResultFailure(
             null,
             "Cloud storage is not available", "1001", true, requestId);
         this.overridingFormats = null;
         return;
      }

      // A null plan is treated as an expired account. Otherwise useDefaultStorage decides which
      // plan permission applies: Lanrarix storage for the default case, external S3 for a named
      // bucket.
      AccountProductPlan app = WebServerContext
          .getAccountProductPlanByAccountEnvId(accountEnv.getId());
      if (app == null)
      {
         String msg = "Your account has expired so is not permitted to store" +
                      " documents [" +
                      originalStoreToString + "]";
         log.error("Account env:" + accountEnv.getId() + " " + msg);

         epicFail = new ServiceResultFailure(
             null, msg, "1001", true, requestId);
      }
      else if (useDefaultStorage)
      {
         if (!app.isLanrarixStorageAllowed())
         {
            String msg = "Your account is not permitted to store to Lanrarix" +
                         " storage [" + originalStoreToString + "]";
            log.error("Account env:" + accountEnv.getId() + " " + msg);
            epicFail = new ServiceResultFailure(
                null, msg, "1001", true, requestId);
         }
      }
      else
      {
         if (!app.isStoreToExternalAmazonS3Enabled())
         {
            String msg = "Your account is not permitted to store to external" +
                         " S3 locations [" +
                         originalStoreToString + "]";
            log.error("Account env:" + accountEnv.getId() + " " + msg);
            epicFail = new ServiceResultFailure(
                null, msg, "1001", true, requestId);
         }
      }

      // With no explicit formats, the format is taken from the key's file name. A name
      // ConversionFormat cannot map leaves overridingFormats null.
      if (overridingFormats == null)
      {
         ConversionFormat fileFormat = ConversionFormat.getFormatForFileName
             (key);
         if (fileFormat != null)
         {
            overridingFormats = new ConversionFormat[]{fileFormat};
            this.overridingFormats = overridingFormats;
         }
         else
         {
            this.overridingFormats = null;
         }
      }
      else
      {
         this.overridingFormats = overridingFormats;
      }
   }

   public ServiceResultFailure getInvalidDetails()
   {
      return epicFail;
   }

   public boolean isValid()
   {
      return epicFail == null;
   }

   public boolean isStream()
   {
      return false;
   }

   public boolean isEmail()
   {
      return false;
   }

   /**
    * Every file in filesToStore is uploaded under the same name, this.key, so several files all
    * target one location. The accountEnv parameter, not the one given to the constructor, decides
    * the default-storage path.
    */
   public ServiceResultFailure execute(
       List<NamedFile> filesToStore,
       RenderInstruction instruction,
       AccountEnvironment accountEnv,
       List<PickupResult> pickupFiles,
       HttpServletRequest request)
   {
      ServiceResultFailure result = null;

      // Once result is set, the loop keeps running but skips every later upload. The first failure
      // is therefore the one returned, and files after it are not stored.
      for (NamedFile fileAndName : filesToStore)
      {
         String fileName = this.key;

         File fileToStore = fileAndName.getFile();

         // First validate the destination
         if (useDefaultStorage)
         {
            // The key counts as missing when it is null or blank after trimming, so "   " fails.
            // The bucket is not checked here because default storage never uses it.
            if (fileName == null || "".equals(fileName.trim()))
            {
               String msg = "Cannot store file in user storage - no path " +
                            "specified";
               if (!StringUtilities.isEmpty(originalStoreToString))
               {
                  msg = msg + " in [" + originalStoreToString + "]";
               }
               log.error(msg);
               result = new ServiceResultFailure(
                   null, msg, "1001", true, instruction.getRequestId());
            }
         }
         else
         {
            if (fileName == null || "".equals(fileName.trim()))
            {
               String msg = "Cannot store file in S3 - no path specified in [" +
                            originalStoreToString + "]";
               log.error(msg);
               result = new ServiceResultFailure(
                   null, msg, "1001", true, instruction.getRequestId());
            }
            else if (bucket == null || "".equals(bucket.trim()))
            {
               String msg = "Cannot store file in S3 - no bucket specified in [" +
                            originalStoreToString + "]";
               log.error(msg);
               result = new ServiceResultFailure(
                   null, msg, "1001", true, instruction.getRequestId());
            }
         }

         if (result == null)
         {
            try
            {
               // For default storage the destination is built from the account environment plus
               // the key. For external storage the caller's bucket and key are used as given.
               if (useDefaultStorage)
               {
                  S3FileId dest = S3FileIdFactory.getS3EnvStoredFile(
                      accountEnv, fileName);
                  S3Helper.uploadFile(dest, fileToStore, true);
               }
               else
               {
                  S3Helper.uploadFile(
                      bucket,
                      fileName,
                      fileToStore,
                      true,
                      true);
               }
            }
            catch (InvalidParamException e)
            {
               // The validation failures above use code 1001 with true and no exception. Upload
               // exceptions use code 3000 with false and carry the exception as the cause.
               String msg =
                   "Error storing to S3 in [" +
                   originalStoreToString +
                   "] - program failure";
               log.error(msg, e);
               result = new ServiceResultFailure(
                   e, msg, "3000", false, instruction.getRequestId());
            }
            catch (S3ReliabilityLayer.S3NoPermissionException e)
            {
               String msg =
                   "Error storing to S3 in [" +
                   originalStoreToString +
                   "] - permission denied";
               log.error(msg, e);
               result = new ServiceResultFailure(
                   e, msg, "3000", false, instruction.getRequestId());
            }
            catch (S3ReliabilityLayer.S3InterfacingException e)
            {
               String msg =
                   "Error storing to S3 in [" +
                   originalStoreToString +
                   "] - program failure - interface";
               log.error(msg, e);
               result = new ServiceResultFailure(
                   e, msg, "3000", false, instruction.getRequestId());
            }
            catch (S3ReliabilityLayer.AmazonFailedException e)
            {
               String msg =
                   "Error storing to S3 in [" +
                   originalStoreToString +
                   "] - IO problem";
               log.error(msg, e);
               result = new ServiceResultFailure(
                   e, msg, "3000", false, instruction.getRequestId());
            }
         }
      }

      return result;
   }

   /**
    * This is null after an early constructor failure, or when no formats were given and the key's
    * name maps to no format.
    */
   public ConversionFormat[] getOverridingFormats()
   {
      return this.overridingFormats;
   }

   public String getOverrideFileName()
   {
      return key;
   }

   public String getOriginalStoreToString()
   {
      return originalStoreToString;
   }

   /**
    * Returns "s3DM" for the account's default storage and "s3ext" for a caller-named bucket.
    */
   public String getShortTypeDesc()
   {
      if (useDefaultStorage)
      {
         return "s3DM";
      }
      else
         return "s3ext";
   }

   /**
    * This destination produces no pickup artifacts, so it returns null rather than an empty list.
    */
   public List<PickupResult> getPickupArtifacts()
   {
      return null;
   }

   public boolean isPickup()
   {
      return false;
   }

   /**
    * The webhook result for this destination.
    *
    * @return always null, an S3 store has no webhook result
    */
   @Override
   public RenderWebHookResult getWebHookResult()
   {
      return null;
   }
}
