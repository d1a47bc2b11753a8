/*
 * Static helpers for form renders: cleanseKey turns a form field name into a model data key, and
 * the two dump methods log raw or processed form data. The dump methods build one string and log
 * it in a single call.
 */
package com.lanrarix.web.service.rest.render.integrations;

import com.lanrarix.util.logging.Logger;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class RenderFormUtils {
    
    /**
     * Ensures the form key is a valid model data key by converting spaces
     * into underscores and removing invalid characters.
     */
    public static String cleanseKey(String key) {
        StringBuffer sb = new StringBuffer();
        
        // Characters are kept or dropped one at a time, so "first name!" becomes "first_name", and
        // a key made only of symbols becomes an empty string.
        for (int i=0; i<key.length(); i++) {
            char ch = key.charAt(i);
            if (ch==' ') {
                sb.append('_');
                
            } else if (Character.isLetterOrDigit(ch) || ch=='_' || ch=='.' || ch=='-') {
                sb.append(ch);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Debugging method to output the contents of the form data.
     */
    public static void dumpPayload(Logger log, String id, MultivaluedMap<String,String> formData) {
        StringBuilder rawData = new StringBuilder();

        for (String k : formData.keySet()) {
            List<String> values = formData.get(k);

            // A key with no values still gets a line, so it is not silently missing from the log.
            if (values.isEmpty()) {
                rawData.append(k + "=> empty list").append('\n');
                
            } else {
                for (String v : values) {
                    rawData.append(k + "=>" + v).append('\n');
                }
            }
        }
        log.info(id + " raw form data:" + rawData.toString());
    }

    public static void dumpProcessedPayload(Logger log, String id, Map<String,String> processedData) {
        StringBuilder rawData = new StringBuilder();

        // Lines follow the map's own iteration order, which is insertion order for a
        // LinkedHashMap.
        for (String k : processedData.keySet()) {
            String v = processedData.get(k);
            rawData.append(k + "=>" + v).append('\n');
        }
        
        log.info(id + " payload extracted:" + rawData.toString());
    }
}
