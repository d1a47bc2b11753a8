/*
 * A StoreDestination that stands for an unrecognised storeTo value. It is always invalid, and its
 * constructor records a failure with code 1001 whose message quotes the original value. Every
 * operation does nothing and returns null or false, so callers are expected to check isValid and
 * report getInvalidDetails.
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

public class UnknownStoreDestination implements StoreDestination {
    private ServiceResultFailure epicFail;

    private final String originalStoreToString;

    /**
     * For the value "foo:bar", the message is "Invalid storeTo value:[foo:bar].  Unknown Type."
     */
    public UnknownStoreDestination(String originalStoreToString, String requestId) {

        this.originalStoreToString=originalStoreToString;

        StringBuilder msg=new StringBuilder();
        msg.append("Invalid ");
        msg.append("storeTo");
        msg.append(" value:[");
        msg.append(originalStoreToString);
        msg.append("].  Unknown Type.");

        epicFail=new ServiceResultFailure(null, msg.toString(), "1001", true, requestId);

    }

    public ServiceResultFailure getInvalidDetails() {
        return epicFail;
    }

    /**
     * Returns false regardless of the recorded failure, so this destination is never valid.
     */
    public boolean isValid() {
        return false;
    }

    /**
     * Returns null, which ensurePickupFilesGenerated treats as success, so validity has to be
     * checked before execution.
     */
    @Override
    public ServiceResultFailure execute(List<NamedFile> files,
                                        RenderInstruction instruction,
                                        AccountEnvironment accountEnv, List<PickupResult> pickupFiles,
                                        HttpServletRequest request) {
        // no-op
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
        return "unk";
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
