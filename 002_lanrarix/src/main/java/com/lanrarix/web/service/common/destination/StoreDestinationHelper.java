package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.util.NamedFile;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class StoreDestinationHelper {
   
    private static final Logger log=LogManager.getLogger(StoreDestinationHelper.class);

    /**
     * Checked exception that wraps a ServiceResultFailure; its message is the failure's error
     * message, and the failure itself stays reachable through causingFailure.
     */
    public static class PickupOnDemandException extends Exception {
        public final ServiceResultFailure causingFailure;
        public PickupOnDemandException(ServiceResultFailure causingFailure) {

            super(causingFailure.getErrorMessage());

            this.causingFailure=causingFailure;
        }
    }


    /**
     * Returns the index of the first null entry, or -1 when the array is null, empty or has no
     * null entries; for example {pdf, null, null} gives 1.
     */
    public static int validateConversionFormats(ConversionFormat[] formats) {


        if (formats!=null && formats.length>0) {
            int badIdx=-1;
            int idx=0;
            for (ConversionFormat overrideFormat : formats) {
                if (overrideFormat==null) {
                    badIdx=idx;

                    return badIdx;
                }
                ++idx;
            }
        }

        return -1;
    }


    /**
     * Both lists are iterated, so neither may be null. The result lists reused pickups first, in
     * the order of the rendered files, and appends generated ones after them; for files a, b, c
     * with an existing pickup only for b, the result is [pickup b, new a, new c].
     */
    public static List<PickupResult> ensurePickupFilesGenerated(List<NamedFile> alreadyGeneratedFiles, List<PickupResult> alreadyGeneratedPickups, AccountEnvironment accountEnv, RenderInstruction instruction, HttpServletRequest request) throws PickupOnDemandException {
        List<PickupResult> newPickupList=new ArrayList<PickupResult>();

        List<NamedFile> toGenerate=new ArrayList<NamedFile>();
        for (NamedFile nf : alreadyGeneratedFiles) {
            boolean missing=true;
            for (PickupResult pr : alreadyGeneratedPickups) {

                
                // Matching is an exact file-name comparison, and only the first matching pickup is
                // kept for each file.
                if (nf.getFileName().equals(pr.getFileName())) {
                    missing=false;
                    newPickupList.add(pr);
                    break;
                }
            }
            if (missing) {
                toGenerate.add(nf);
            }
        }
        if (!toGenerate.isEmpty()) {
            for (NamedFile toGen : toGenerate) {

                
                // Each missing file gets its own destination, so a failure on one file stops the
                // loop before any later files are generated.
                StoreDestination pickupStoreDest=StoreDestinationFactory.getStoreDest(instruction, "pickup:"+toGen.getFileName(), null, accountEnv);

                if (!pickupStoreDest.isValid()) {
                    String msg="Unable to generate (on demand) pickup files:"+pickupStoreDest.getInvalidDetails();
                    log.error(msg);
                    // The destination's invalid details become the exception's failure, so the
                    // caller receives the factory's own error.
                    throw new PickupOnDemandException(pickupStoreDest.getInvalidDetails());
                }
                List<NamedFile> genList=new ArrayList<NamedFile>();
                genList.add(toGen);
                //pickup:<docname>.<ext>
                ServiceResultFailure pickupFailure=pickupStoreDest.execute(genList, instruction, accountEnv, null, request);
                // A null failure counts as success, as does a failure object whose hasFailed is
                // false.
                if (pickupFailure != null &&  pickupFailure.hasFailed()) {
                    throw new PickupOnDemandException(pickupFailure);
                }
                // Whatever pickup artifacts the executed destination exposes are appended to the
                // result.
                newPickupList.addAll(pickupStoreDest.getPickupArtifacts());
            }
        }

        return newPickupList;
    }
}
