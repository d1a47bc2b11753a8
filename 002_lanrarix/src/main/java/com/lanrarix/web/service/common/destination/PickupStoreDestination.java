/*
 * Stores rendered files in the pickup bucket under encoded, hard-to-guess paths and records a
 * pickup result for each upload. The constructor settles the expiry duration and runs validation
 * checks, keeping any failure in epicFail, which isValid and getInvalidDetails report. execute
 * encodes one path per file through PickupStoreDestLocation, uploads through S3Helper and adds a
 * PickupResult with the public URL prefix; getPickupArtifacts returns those results. Format and
 * file-name overrides come directly from the parsed parameters.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PickupStoreDestination implements StoreDestination {
	private static final Logger log = LogManager.getLogger(PickupStoreDestination.class);

	/**
	 * Null while the destination is valid; set by the constructor's checks.
	 */
	private ServiceResultFailure epicFail;
	/**
	 * Read from server properties when the instance is created; a null value makes the constructor
	 * record failure 3001.
	 */
	private final String bucket = ServerProperties.getBucketNamePickup();
	private final String defaultExpiry = ServiceProperties.getString("render.pickup_default_expiry");
	private final String originalStoreToString;
	/**
	 * Filled by execute with one entry per successful upload, and returned as is by
	 * getPickupArtifacts.
	 */
	private final List<PickupResult> pickupResults = new ArrayList<PickupResult>(); 
	private final String durationString;
	
	private final PickupStoreDestParameters params;
	
	
	public PickupStoreDestination(PickupStoreDestParameters params, String requestId, String originalStoreToString, AccountEnvironment accountEnv) { 
		this.originalStoreToString = originalStoreToString;
		this.params = params;
		
		// Worked out before the bucket check, so it is set even when the destination is invalid.
		durationString = getExpiryDurationString(params.getExpiryString(), accountEnv, defaultExpiry);
		
        // A missing bucket ends validation at once, so the later checks are skipped.
        if (bucket == null) {
			String msg = "pickup storage location not defined";
			log.error("pickup storage location not defined");
			epicFail = new ServiceResultFailure(null, msg, "3001", false, requestId);
			return;
		} 
        
       // -1 means no format was rejected; any other value is treated as the index of a bad format
       // and put into the message.
       int badIdx = StoreDestinationHelper.validateConversionFormats(params.getConversionFormats()); 
        		
        if (badIdx != -1) {
        	String msg = "One of the formats (at idx:" + badIdx + ") specified is not valid in ["+originalStoreToString+"]";
        	log.error(msg);
        	epicFail = new ServiceResultFailure(null, msg, "1001", true, requestId);
        	return;
        }
        
		// When this property is false, an account env with no product plan is refused. The
		// property defaults to true, and then the plan is never looked up.
		if (!ServiceProperties.getBoolean("render.pickup_if_user_expired", true)) {
			AccountProductPlan app = WebServerContext.getAccountProductPlanByAccountEnvId(accountEnv.getId());
			if (app == null) {
	        	String msg = "Your account has expired so is not permitted to store documents [" + originalStoreToString + "]";
	        	log.error("account env:"+accountEnv.getId() + " " + msg);
	        	epicFail = new ServiceResultFailure(null, msg, "1001", true, requestId);
			}
		}
		
        boolean pickupEnabled = true;
    }



	@Override
	public ServiceResultFailure getInvalidDetails() {
		return this.epicFail;
	}

	@Override
	public boolean isValid() {
		return (epicFail == null);
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public boolean isEmail() {
		return false;
	}

	public boolean getEmailLinks() {
		return params.isEmailLinks();
	}

	/** Retrieve the Expiry string to apply - 
	 * the render explicit parameter via the storeTo parameter (most priority),
	 * the vendor product setting, or use the system wide default.
	 * @param requestExpiry
	 * @param accountEnv
	 * @param defaultExpiry
	 * @return the string to use
	 */
	private static String getExpiryDurationString(String requestExpiry, AccountEnvironment accountEnv, String defaultExpiry) {
		String expiryStr;
		// For example, "pickup:expire=5d:..." gives "5d" whatever the vendor setting is. Without
		// it, the vendor product's value is used if present, and otherwise the configured default.
		if (requestExpiry != null) {
			expiryStr = requestExpiry;
		} else {			
			VendorProduct vp = WebServerContext.getVendorProduct(accountEnv.getVendorProductId());
			if (vp != null && vp.getRenderPickupDefaultExpiryStr() != null) {
				expiryStr = vp.getRenderPickupDefaultExpiryStr();
			} else {
				expiryStr = defaultExpiry;
			} 		
		}
		return expiryStr;
	}	

	private static String getPickupUrlPrefix(AccountEnvironment accountEnv, HttpServletRequest request) {
		VendorProduct vp = WebServerContext.getVendorProduct(accountEnv.getVendorProductId());
		if (vp != null && vp.getRenderPickupUrlPrefix() != null) {
			String urlPrefix = vp.getRenderPickupUrlPrefix();
			// The placeholder is filled with this server's region id, and a trailing slash is
			// added if it is missing.
			if (urlPrefix.contains("{regionId}")) {
				urlPrefix = urlPrefix.replaceAll("\\{regionId\\}", ServerProperties.getRegionLanrarix().getId());
			}
			
			if (!urlPrefix.endsWith("/")) urlPrefix = urlPrefix + "/";
			
			return urlPrefix;
		} else {
			// Without a vendor prefix, the server's own public api/pickup/ URL is used.
			return RestUtils.getPublicUrl(request, "api/pickup/");
		}		
	}
	
	/** store the files on amazon S3 for pickup, returning any failure details */
	@Override
	public ServiceResultFailure execute(List<NamedFile> filesToStore, RenderInstruction instruction, AccountEnvironment accountEnv, List<PickupResult> pickupFiles, HttpServletRequest request) {
		// Not reset for each file. Once a failure is set, no later file is uploaded, and the value
		// returned is the last failure set; null means every file was uploaded.
		ServiceResultFailure failure = null;
        // Each file is stored under its delivery name (a zip of several formats under the zip's
        // name); the random part of each path keeps the keys distinct.
        for(NamedFile fileAndName : filesToStore) {
        	String fileName = fileAndName.getFileName();
        	File fileToStore = fileAndName.getFile();
        	
    		if (fileName == null || "".equals(fileName.trim())) {
            	String msg = "Cannot store file for pickup - no path specified in ["+originalStoreToString+"]";
            	log.error(msg);
            	failure = new ServiceResultFailure(null, msg, "1001", true, instruction.getRequestId());
            } else if (bucket == null || "".equals(bucket.trim())) {
            	String msg = "Cannot store file for pickup - no bucket specified in ["+originalStoreToString+"]";
            	log.error(msg);
            	failure = new ServiceResultFailure(null, msg, "1001", true, instruction.getRequestId());
            }
    		
    		// now attempt store
    		if (failure == null) {
	            try {
	            	// Each call draws a new UUID, so two files with the same name still get
	            	// different keys.
	            	String path = getPickupStoragePath(accountEnv, durationString, fileName); 
	            	S3Helper.uploadFile(bucket, path, fileToStore, true, false);
	            	// A result is recorded only after a successful upload, and the URL prefix is
	            	// looked up again for each file.
	            	pickupResults.add(new PickupResult(fileName, path, getPickupUrlPrefix(accountEnv, request)));
	            } catch (S3ReliabilityLayer.S3InterfacingException e) {
	            	// Both S3 exception types map to code 3000; any other exception propagates to
	            	// the caller.
	            	String msg = "Error storing for pickup ["+originalStoreToString+"] - program failure - interface";
	            	log.error(msg, e);
	            	failure = new ServiceResultFailure(e, msg, "3000", false, instruction.getRequestId());	            	
	            } catch (S3ReliabilityLayer.AmazonFailedException e) {
	            	String msg = "Error storing for pickup ["+originalStoreToString+"] - IO problem";
	            	log.error(msg, e);
	            	failure = new ServiceResultFailure(e, msg, "3000", false, instruction.getRequestId());
	            }
    		}
        }
        
        return failure;
	}

	@Override
	public ConversionFormat[] getOverridingFormats() {
		return params.getConversionFormats();
	}

	@Override
	public String getOverrideFileName() {
		return params.getFilename();
	}

	@Override
	public String getOriginalStoreToString() {
		return originalStoreToString;
	}

	@Override
	public String getShortTypeDesc() {
		return "pickup";
	}

	private String getPickupStoragePath(AccountEnvironment accountEnv, String durationString, String fileName) {
		// Produces a path such as "5d/1-4<mixed UUID>/report.pdf"; the account env id appears only
		// inside the scrambled part.
		return PickupStoreDestLocation.encode(durationString, accountEnv.getId(), fileName).getPath();
	}

	@Override
	public List<PickupResult> getPickupArtifacts() {
		return pickupResults;
	}

	@Override
	public boolean isPickup() {
		return true;
	}

	@Override
	public RenderWebHookResult getWebHookResult() {
		return null;
	}

}
