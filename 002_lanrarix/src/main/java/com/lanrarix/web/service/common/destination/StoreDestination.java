package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * One target parsed from a storeTo string by StoreDestinationFactory, such as "pickup:..." or
 * "s3:...".
 */
public interface StoreDestination {
	
	public boolean isValid();

	/**
	 * In PickupStoreDestination, this is non-null exactly when isValid is false.
	 */
	public ServiceResultFailure getInvalidDetails();

	/** store the files at the destination, returning any error details */  
	public ServiceResultFailure execute(List<NamedFile> filesToStore, RenderInstruction instruction, AccountEnvironment accountEnv, List<PickupResult> pickupFiles, HttpServletRequest request);

	public boolean isStream();

	public boolean isEmail();
	
	public boolean isPickup();

	/** return the formats to use instead of the specified local 'formats' blank = all */
	public ConversionFormat[] getOverridingFormats();
	
	/** return the file name if set by the destination scheme, else blank */
	public String getOverrideFileName();

	public String getOriginalStoreToString();

	/** return a short string describing the type of dest e.g. s3 */ 
	public String getShortTypeDesc();

	/**
	 * PickupStoreDestination returns its own list, filled by execute, rather than the pickupFiles
	 * argument.
	 */
	public List<PickupResult> getPickupArtifacts();

	/** return the result if the destination type was web hook, else null */
	public RenderWebHookResult getWebHookResult();

}
