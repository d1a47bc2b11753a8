/*
 * Stores rendered files in a bucket for later pickup. The constructor resolves the expiry and
 * checks the bucket, formats and account, records the first problem as a Failure and stops;
 * isValid reports whether none was found. deliver then uploads each attachment under a key built
 * from the expiry, environment id and configured path, and adds a StoredFile with the pickup URL
 * prefix to the list that getStoredResults returns. Delivery is synchronous and not retryable, and
 * results always report as stored.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.Failure;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.StoredFile;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.mail.Attachment;
import com.lanrarix.web.service.init.ServiceConfig;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.RenderResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickupDestination implements Destination {
  private static final Logger LOG = LogManager.getLogger(PickupDestination.class);
  private Failure failure;
  /**
   * Read once per instance from configuration; a null value makes the constructor fail with code
   * 3001.
   */
  private final String bucketName = ServiceConfig.getPickupBucket();
  private final String defaultExpiry = ServiceProperties.getString("render.pickup_default_expiry");
  private final String location;
  private final List<StoredFile> storedFiles = new ArrayList<>();
  private final String expiry;
  private final PickupSettings settings;

  public PickupDestination(PickupSettings pickupSettings, String association, String location, AccountEnvironment environment) {
    super();
    this.location = location;
    this.settings = pickupSettings;
    // The expiry is resolved before the bucket check, so it is set even on an instance that ends
    // up invalid.
    expiry = resolveExpiry(pickupSettings.getExpiry(), environment, defaultExpiry);
    if (bucketName == null) {
      String errorMessage = "pickup storage location not defined";
      LOG.error("pickup storage location not defined");
      failure = new Failure(null, errorMessage, "3001", false, association);
      return;
    }

    // findInvalidIndex returns -1 when every format passes, otherwise the position of the rejected
    // one, which goes into the message.
    int badIdx = FormatChecker.findInvalidIndex(pickupSettings.getFormats());
    if (badIdx != -1) {
      String errorMessage = "One of the formats (at idx:" + badIdx + ") specified is not valid in [" + location + "]";
      LOG.error(errorMessage);
      failure = new Failure(null, errorMessage, "1001", true, association);
      return;
    }

    // check to ensure account not expired
    boolean applyExpiredCheck = ServiceProperties.getBoolean("render.pickup_if_user_expired", true);
    // The account-plan check runs only when render.pickup_if_user_expired is false; a missing
    // product plan for the environment then fails the destination.
    if(!applyExpiredCheck){
      if(WebServerContext.getAccountProductPlanByAccountEnvId(environment.getId()) == null) {
        String errorMessage = "Your account has expired so is not permitted to store documents [" + location + "]";
        LOG.error("account env:" + environment.getId() + " " + errorMessage);
        failure = new Failure(null, errorMessage, "1001", true, association);
        return;
      }
    }
  }

  @Override
  public Failure getFailure() {
    return failure;
  }

  @Override
  public boolean isValid() {
    return failure == null;
  }


  @Override
  public boolean isRetryable() {
    return false;
  }

  @Override
  public boolean isAsync() {
    return false;
  }

  public boolean isRetained() {
    return settings.isRetained();
  }

  /**
   * Precedence is the pickup settings' expiry, then the vendor product's default, then the
   * render.pickup_default_expiry property; the result is null if all three are.
   */
  private static String resolveExpiry(String configExpiry, AccountEnvironment env, String defaultExpiry) {
    String expiry;
    if (configExpiry != null) {
      expiry = configExpiry;
    } else {
      VendorProduct vendorProduct = WebServerContext.getVendorProduct(env.getVendorProductId());
      if (vendorProduct != null && vendorProduct.getRenderPickupDefaultExpiryStr() != null) {
        expiry = vendorProduct.getRenderPickupDefaultExpiryStr();
      } else {
        expiry = defaultExpiry;
      }
    }
    return expiry;
  }


  /**
   * A vendor product prefix wins over the request-derived URL; for example, files/{regionId}/out
   * with region r1 becomes files/r1/out/. Without one, the prefix is the request's public URL plus
   * api/pickup/.
   */
  private static String resolvePickupPrefix(AccountEnvironment env, HttpServletRequest request) {
    String pickupPrefix;
    VendorProduct vendorProduct = WebServerContext.getVendorProduct(env.getVendorProductId());
    if (vendorProduct != null && vendorProduct.getRenderPickupUrlPrefix() != null) {
      pickupPrefix = vendorProduct.getRenderPickupUrlPrefix();
      if(pickupPrefix.contains("{regionId}")){
        String regionId = ServiceConfig.getRegion().getRegionId();
        pickupPrefix = pickupPrefix.replaceAll("\\{regionId\\}", regionId);
      }
      if (!pickupPrefix.endsWith("/")) {
        pickupPrefix = pickupPrefix + "/";
      }
    } else {
      pickupPrefix = RestUtils.getPublicUrl(request, "api/pickup/");
    }
    return pickupPrefix;
  }

  @Override
  public Failure deliver(List<Attachment> attachments, RenderJob job,
      AccountEnvironment env, List<StoredFile> storedList, HttpServletRequest request) {
    Failure storeFailure = null;
    for (Attachment attachment : attachments) {
      String path = settings.getPath();
      File file = attachment.getFile();
      // Path and bucket are checked per attachment; a blank value sets a failure that skips this
      // upload and every later one.
      if (path == null || "".equals(path.trim())) {
        String msg = "Cannot store file for pickup - no path specified in [" + location + "]";
        LOG.error(msg);
        storeFailure = new Failure(null, msg, "1001", true, job.getAssociation());
      } else if (bucketName == null || "".equals(bucketName.trim())) {
        String msg = "Cannot store file for pickup - no bucket specified in [" + location + "]";
        LOG.error(msg);
        storeFailure = new Failure(null, msg, "1001", true, job.getAssociation());
      }

      // Once storeFailure is set it is never cleared, so later attachments are not uploaded and
      // the method returns that failure; files uploaded earlier stay in storedFiles.
      if (storeFailure == null) {
        try {
          String objectKey = buildObjectKey(env, expiry, path);
          String suggestMimeType = null;
          // When the property is on (default true), the content type is derived from the object
          // key.
          if (ServiceProperties.getBoolean("render.result.setContentType", true)) {
            suggestMimeType = RestUtils.getContentTypeWithOctetDefault(objectKey);
          }
          S3Helper.uploadFile(bucketName, objectKey, file, true, false, suggestMimeType);
          String pickupPrefix = resolvePickupPrefix(env, request);
          storedFiles.add(new StoredFile(path, objectKey, pickupPrefix));
        } catch (S3ReliabilityLayer.S3InterfacingException e) {
          // Both S3 failure types map to code 3000 with the exception kept in the Failure; the
          // loop continues but skips the remaining uploads.
          String note = "Error storing for pickup [" + location + "] - program failure - interface";
          LOG.error(note, e);
          storeFailure = new Failure(e, note, "3000", false, job.getAssociation());
        } catch (S3ReliabilityLayer.AmazonFailedException e) {
          String note = "Error storing for pickup [" + location + "] - IO problem";
          LOG.error(note, e);
          storeFailure = new Failure(e, note, "3000", false, job.getAssociation());
        }
      }
    }
    return storeFailure;
  }

  @Override
  public ConversionFormat[] getFormats() {
    return settings.getFormats();
  }

  @Override
  public String getPath() {
    return settings.getPath();
  }

  @Override
  public String getName() {
    return location;
  }

  private String buildObjectKey(AccountEnvironment env, String expiry, String path) {
    // The environment id is converted to a Long for ObjectKeyBuilder, and only the built key
    // string is kept.
    return ObjectKeyBuilder.build(expiry, Long.valueOf(env.getId()), path).getKey();
  }

  @Override
  public List<StoredFile> getStoredResults() {
    return storedFiles;
  }

  @Override
  public boolean isStored() {
    // Always true, since every successful delivery writes to the bucket.
    return true;
  }

  @Override
  public RenderResponse.Result getRenderResponse() {
    return null;
  }

  @Override
  public String getKind() {
    return "pickup";
  }

}
