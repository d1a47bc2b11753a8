/*
 * A StoreDestination that always reports itself invalid. The constructor builds one
 * ServiceResultFailure naming the rejected storeTo value and the request id. getInvalidDetails
 * returns that failure and isValid returns false. Every other query returns false, null or the
 * fixed "inv", and execute does nothing and returns null.
 */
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

public class NotPermittedStoreDestination implements StoreDestination {

	private ServiceResultFailure epicFail;
	
	/**
	 * The raw storeTo text, returned unchanged by getOriginalStoreToString.
	 */
	private final String originalStoreToString;
	
	public NotPermittedStoreDestination(String originalStoreToString, String requestId) {
		this.originalStoreToString = originalStoreToString;
		final StringBuilder msg = new StringBuilder();
		msg.append("Invalid ").append("storeTo").append(" value:[")
				.append(originalStoreToString)
				.append("].  Not permitted to store with Lanrarix.");

		// For storeTo "abc" the message reads "Invalid storeTo value:[abc].  Not permitted to
		// store with Lanrarix.", with code "1001", a null first argument and true.
		epicFail = new ServiceResultFailure(null, msg.toString(), "1001",
				true, requestId);
	}

	@Override
	public ServiceResultFailure getInvalidDetails() {
		return epicFail;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public ServiceResultFailure execute(List<NamedFile> files, RenderInstruction instruction,
			AccountEnvironment accountEnv, List<PickupResult> pickups, HttpServletRequest request) {
		// No store work is done, and the result is null rather than a failure.
		return null;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public boolean isEmail() {
		return false;
	}

	@Override
	public ConversionFormat[] getOverridingFormats() {
		return null;
	}

	@Override
	public String getOverrideFileName() {
		return null;
	}

	@Override
	public String getOriginalStoreToString() {
		return originalStoreToString;
	}

	@Override
	public String getShortTypeDesc() {
		return "inv";
	}

	@Override
	public List<PickupResult> getPickupArtifacts() {
		return null;
	}

	@Override
	public boolean isPickup() {
		return false;
	}

	@Override
	public RenderWebHookResult getWebHookResult() {
		return null;
	}
	
}
