/*
 * A StoreDestination for output that is streamed back instead of stored, so execute does nothing
 * and returns null. Validity is fixed in the constructor: the overriding formats are checked with
 * StoreDestinationHelper.validateConversionFormats, and a null entry records a failure with code
 * 1001 naming its index and the original storeTo text. isValid and getInvalidDetails both read
 * that one recorded failure. There are no pickup artifacts and no webhook result.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class StreamStoreDestination implements StoreDestination {

    private static final Logger log=LogManager.getLogger(StreamStoreDestination.class);

    private final ConversionFormat[] overridingFormats;
    /**
     * Null when the destination is valid, otherwise the failure returned by getInvalidDetails.
     */
    private final ServiceResultFailure epicFail;
    

    private final String originalStoreToString;






    /**
     * For formats {pdf, null}, the recorded message reads "One of the formats (at idx:1) specified
     * is not valid in [...]", with the original storeTo text inside the brackets.
     */
    public StreamStoreDestination(ConversionFormat[] overridingFormats, String requestId, String originalStoreToString) {

        this.overridingFormats=overridingFormats;

        this.originalStoreToString=originalStoreToString;

        
        int badIdx=StoreDestinationHelper.validateConversionFormats(overridingFormats);

        if (badIdx !=-1) {
            String msg="One of the formats (at idx:"+badIdx+") specified is not valid in ["+originalStoreToString+"]";
            log.error(msg);
            epicFail=new ServiceResultFailure(null, msg, "1001", true, requestId);
        }
        else {
            epicFail=null;
        }
    }

    public ServiceResultFailure getInvalidDetails() {
        return epicFail;
    }

    public boolean isValid() {
        return epicFail==null;
    }

    /**
     * A null return means no failure.
     */
    @Override
    public ServiceResultFailure execute(List<NamedFile> filesWithNames,
                                        RenderInstruction instruction,
                                        AccountEnvironment accountEnv,
                                        List<PickupResult> pickupArtifacts,
                                        HttpServletRequest request) {
        //no-op
        return null;
    }

    /**
     * Returns true so that callers recognise this destination as streamed output.
     */
    public boolean isStream() {
        return true;
    }

    public boolean isEmail() {
        return false;
    }

    /**
     * Returns the array passed to the constructor, which may be null.
     */
    public ConversionFormat[] getOverridingFormats() {
        return overridingFormats;
    }

    public String getOverrideFileName() {
        return null;
    }

    public String getOriginalStoreToString() {
        return originalStoreToString;
    }

    @Override
    public String getShortTypeDesc() {
        return "stream";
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
