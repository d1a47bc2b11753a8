package com.lanrarix.web.service.rest.render.integrations;

import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.LanrarixRestService;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.ExtraDataInfo;
import com.lanrarix.web.service.rest.render.RenderRestfulService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Generic support for rendering forms submitted via POST by an HTML form,
 * and providing a link for the user to download the rendered {@link DownloadableS3RenderResult output}.
 */
@LanrarixRestService(value=AccountEnvironmentError.ApplicationArea.RENDER,docVisibility=AccountEnvironmentError.DocumentationVisibility.PUBLIC)
@Path("/renderForm")
public class RenderFormGeneric extends RenderRestfulService {
    
    private static final Logger log = LogManager.getLogger(RenderFormGeneric.class);
    
    /**
     * Defines the id string written into the Render result, to indicate
     * which source generated the Render output
     */
    private final static String PROVIDER_ID = "GENERIC";
    
    /**
     * Any of these field names supplies the access key. The default list is "accessKey" and
     * "HandshakeKey", split on ";".
     */
    private static final List<String> PARAM_ACCESS_KEY_FIELD_OPTIONS = Arrays.asList(ServiceProperties.getStringSplit("render.form.accesskey.fields", 
                                                                                                                     "accessKey;HandshakeKey", 
                                                                                                                     ";"));
    /**
     * Whether the Render result should be provided as a direct download, 
     * by having the form format the final HTML to provide the document download
     * to the user
     */
    private static final String PARAM_NAME_DO_DOWNLOAD = "download";

    /**
     * Model key under which the concatenated cleansed field names are stored.
     */
    private static final String PARAM_SURROGATE_ADDED_FIELDS = "FormFields";
    
    @Override
    protected ExtraDataInfo extractProviderSpecificData(FormDataMultiPart formData) {
        log.info("Form (Generic) render processing FormDataMultiPart");
        return extractProviderSpecificData( RestUtils.extractParams(formData) );
    }

    @Override
    protected ExtraDataInfo extractProviderSpecificData(MultivaluedMap<String,String> formData) {
        log.info("Form (Generic) render processing MultivaluedMap");
        
        // Generic - all fields are the model data
        Map<String,String> extractedParams = new LinkedHashMap<String, String>();
    
        String accessKey = null;
        boolean doDownload = false;
    
        // Keys are sorted so processing order and addedFields order do not depend on the map's
        // order.
        List<String> keys = new ArrayList<>(formData.keySet());
        Collections.sort(keys);
    
        StringBuffer addedFields = new StringBuffer();
        
        for (String k : keys) {
            List<String> values = formData.get(k);
    
            // For a repeated field, the last value wins for the access key, the download flag and
            // model data.
            for (String v : values) {
                if (PARAM_ACCESS_KEY_FIELD_OPTIONS.contains(k)) {
                    accessKey = v;
                    
                } else if (PARAM_NAME_DO_DOWNLOAD.equals(k)) {
                    doDownload = RestUtils.isAffirmative(v);
                    
                } else {
                    // not special keys - model data.
                    // spaces in the key are converted into underscores
                    String key = RenderFormUtils.cleanseKey(k);
                    
                    // Two form keys that cleanse to the same key overwrite each other, and the
                    // later one in sort order wins.
                    extractedParams.put(key, v);
                    // Key names are appended with no separator, once per value.
                    addedFields.append(key);
                }
            }
        }
        
        // Looked up after cleansing. If no such field was sent, outputName stays null and the link
        // text becomes "null".
        String outputName = extractedParams.get("outputName");
        
        HTMLDownloadS3ResultCustomResponse downloadUrlResponse = null;
        
        // is this an HTML render where the result is provided via an HTML page?
        if (doDownload) {
            // Apply a custom storeTo to cause the rendered document to be stored for pickup
            // from where the HTMLDownloadS3Result can pick it up and create an HTML
            // page that provides the hyperlink to the download
            DownloadableS3RenderResult downloadableResult = new DownloadableS3RenderResult(accessKey, outputName);
            
            String renderStoreToString = downloadableResult.getRenderStoreToString();
            // Overwrites any storeTo field sent by the form, so download renders always go to
            // pickup.
            extractedParams.put("storeTo", renderStoreToString);
            
            downloadUrlResponse = new HTMLDownloadS3ResultCustomResponse(downloadableResult);
        }

        // Put last, so it replaces any form field that cleanses to "FormFields".
        extractedParams.put(PARAM_SURROGATE_ADDED_FIELDS, addedFields.toString());
        return new ExtraDataInfo(accessKey, 
                                 extractedParams,
                                 PROVIDER_ID,
                                 downloadUrlResponse);
    }

}
