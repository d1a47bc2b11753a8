package com.lanrarix.web.service.common;

import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorException;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.iharder.Base64;

/**
 * Allows DataProviders used by Services to interpret strings in a standard way so that code
 * within the services can "just work".
 */
class WebServicesB64ImageStringInterceptor implements StringInterceptor {

    /**
     * When true, an intercepted image value is also kept as a string (the base64 data) in
     * the data provider, as well as the image.
     */
    private static final boolean INTERCEPTED_IMAGES_AS_STRINGS_TOO = ServiceProperties.getBoolean("data.stringInterceptor.wsb64.asStrings",true);

    /**
     * A single shared instance. It holds no per-call state, so concurrent providers can use it.
     */
    private static final WebServicesB64ImageStringInterceptor INSTANCE = new WebServicesB64ImageStringInterceptor();

    /**
     * gets the singleton instance
     */
    public static WebServicesB64ImageStringInterceptor getInstance() {
        return INSTANCE;
    }

    /**
     * Handles values like "image:base64:<data>". The prefix is stripped, the rest is decoded and
     * set as the image for the key, and true marks the value as consumed. Values without the
     * prefix, including null, return false.
     */
    public boolean process(String key, String value, MutableDataProvider dp) throws StringInterceptorException {

        final String imgB64Prefix = "image:base64:";

        if(value != null && value.startsWith(imgB64Prefix)){
            value = value.substring(imgB64Prefix.length());
            try {
                byte[] imageData = Base64.decode(value.getBytes());
                dp.setImage(key, new ByteArrayInputStream(imageData));
                if (INTERCEPTED_IMAGES_AS_STRINGS_TOO) {
                    // The string kept is the base64 text without the "image:base64:" prefix.
                    dp.setString(key, value);
                }
                return true;
            } catch (IOException e) {
                throw new StringInterceptorException("Unable to decode image data for key:"+key, e, false);
            }
        }
        return false;
    }
}
