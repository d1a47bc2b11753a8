/*
 * Turns string values that start with a configured prefix into images: process strips the prefix,
 * decodes the rest as base64 and stores the bytes as an image under the same key. A shared default
 * instance takes its prefix and flags from configuration properties. After a successful decode,
 * process returns the configured terminus flag.
 */
package com.lanrarix.template.population.data;

import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorException;
import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.DMProperties;

import java.io.ByteArrayInputStream;

/**
 * Converts String values carrying a configured prefix from base64 encoded
 * data into images.
 */
public class Base64ImageStringInterceptor implements StringInterceptor {

    /**
     * Configuration property that prefixes a string value in which the base 64
     * encoded image data should be considered to reside in.
     */
    public static final String FIELD_IMAGE_BASE64_ENCODED_PREFIX = DMProperties
        .getString("lanrarix.data.provider.builder.base64Image.prefix",
            "image:base64:");

    public static final boolean FIELD_IMAGE_BASE64_PROCESSING_TERMINUS = DMProperties
        .getBoolean("lanrarix.data.provider.builder.base64Image.processingTerminus",
            false);

    /**
     * When true, the raw value, prefix included, is also kept as a string under the same key.
     */
    public static final boolean FIELD_IMAGE_BASE64_ADD_STRINGS = DMProperties
        .getBoolean("lanrarix.data.provider.builder.base64Image.addStrings",
            false);

    private static final Base64ImageStringInterceptor DEFAULT_INSTANCE
        = new Base64ImageStringInterceptor(
            FIELD_IMAGE_BASE64_ENCODED_PREFIX,
            FIELD_IMAGE_BASE64_PROCESSING_TERMINUS,
            FIELD_IMAGE_BASE64_ADD_STRINGS);

    private final String prefix;

    private final boolean processingTerminus;

    private final boolean addImagesAsStringsToo;

    public Base64ImageStringInterceptor(String prefix, boolean processingTerminus, boolean addImagesAsStringsToo) {
        // A null prefix is rejected here because process calls startsWith(prefix), which would
        // throw on null.
        if (prefix==null) {
            throw new NullPointerException("Cannot set a null prefix");
        }
        this.prefix = prefix;
        this.processingTerminus = processingTerminus;
        this.addImagesAsStringsToo = addImagesAsStringsToo;
    }

    public static Base64ImageStringInterceptor getDefaultInstance(){
        return DEFAULT_INSTANCE;
    }

    public boolean process(String key, String value, MutableDataProvider dp) throws StringInterceptorException {
        if (value!=null
                && value.startsWith(prefix)) {
            // The string is stored before decoding, so it stays in the provider even if the decode
            // below fails.
            if (addImagesAsStringsToo){
                dp.setString(key, value);
            }
            // With the default prefix "image:base64:" (13 characters), "image:base64:AAAA" leaves
            // "AAAA" to decode.
            value = value.substring(prefix.length());
            try {
                byte[] imageData = Base64Helper.toBytes(value);
                dp.setImage(key, new ByteArrayInputStream(imageData));
                return processingTerminus;
            } catch (IllegalArgumentException e) {
                // The key is added to the message so a bad value can be traced to its field.
                throw new StringInterceptorException("Unable to decode image data for key:"+key, e, false);
            }
        }
        // Null values and values without the prefix leave dp untouched.
        return false;
    }
}
