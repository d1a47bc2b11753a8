package com.lanrarix.web.service.common;

import com.lanrarix.web.service.init.ServiceProperties;

import java.text.Normalizer;

/**
 * Utility to apply normalization to a string used to identify a template.
 */
public class UnicodeNameNormalizer {


    /**
     * Normalize the provided string if normalization is enabled.
     * 
     * @param text the string to normalize
     * @return normalized string or original if normalization not activated/configured
     */
    public static String normalize(String text) {
        // Normalization is on unless the property is set to false.
        boolean enabled
                = ServiceProperties.getBoolean("unicode.name.normalization.enabled", true);
        
        if(enabled) {
            // Null and empty text are returned unchanged. NFC turns "e" plus a combining acute
            // into the single character "é", so both spellings match.
            if(text != null && ! "".equals(text)) {
                // compose to NFC so equivalent names are treated consistently
                text = Normalizer.normalize(text, Normalizer.Form.NFC);
            }
        }
        return text;
    }
    
    
}
