/*
 * Describes where a form render's output is stored and how its download link is built. The
 * constructor fixes a pickup storeTo string from the output name and a configured expiry.
 * getDownloadUrl later reads the first pickup document's URL from the finished render result, so
 * it must run after rendering.
 */
package com.lanrarix.web.service.rest.render.integrations;

import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.ServiceResult;
import com.lanrarix.web.service.init.ServiceProperties;

public class DownloadableS3RenderResult {
    
    private final String outputName,
                         renderStoreToString;
    
    public DownloadableS3RenderResult(String accessKey, String outputName) {
        super();
        this.outputName = outputName;
        // The expiry defaults to "1d", so outputName "report.pdf" gives
        // "pickup:report.pdf:expire=1d".
        String expiry = ServiceProperties.getString("formrenders.output.expiry", "1d");
        // only generate pickup results - which will expire
        this.renderStoreToString = "pickup:" + outputName + ":expire=" + expiry;
    }
    
    public String getOutputName() {
        return outputName;
    }
    
    /**
     * MUST be invoked AFTER rendering has completed (so the S3 object exists)
     */
    public String getDownloadUrl(ServiceResult renderResult) {
        // is a delete on pickup parameter needed?
        boolean deleteOnPickup = ServiceProperties.getBoolean("formrenders.output.deleteOnPickup", true);
        
        String url = "";
        
        // With a null or empty pickup list the URL stays empty; otherwise only the first pickup
        // document is used, and "?delete" is added when deleteOnPickup (default true) is set.
        if ( !(renderResult.getPickupDocumentsRaw()==null || renderResult.getPickupDocumentsRaw().isEmpty()) ) {
            url = ((PickupResult) renderResult.getPickupDocumentsRaw().get(0)).getUrl();
            if (deleteOnPickup) {
                url += "?delete"; 
            }
        }
        
        return url;
    }
    
    public String getRenderStoreToString() {
        return renderStoreToString;
    }

}
