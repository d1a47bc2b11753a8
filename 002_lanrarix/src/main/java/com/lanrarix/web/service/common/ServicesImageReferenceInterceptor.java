/*
 * Resolves template data values that point to stored images and attaches each image file to the
 * data provider under the same key. process recognises values that start with the user or system
 * image prefix and strips the prefix and an optional closing bracket. It then builds an S3 file id
 * through the factory using the account environment, fetches a local copy and calls setImage.
 * Depending on the flag given at construction, a missing image either aborts with a
 * StringInterceptorException or is logged and skipped.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorException;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ServicesImageReferenceInterceptor implements StringInterceptor {

    private static final Logger log = LogManager.getLogger(ServicesImageReferenceInterceptor.class);

    public static final String PREFIX_USER = "[userImage:";
    private static final String PREFIX_SYSTEM = "[systemImage:";
    public static final String SUFFIX = "]";

    /**
     * When true, a FileNotFoundException from the image fetch is rethrown as a
     * StringInterceptorException; when false it is only logged.
     */
    private final boolean missingImagesFatal;
    private final AccountEnvironment accountEnv;

    public ServicesImageReferenceInterceptor(boolean missingImagesFatal, AccountEnvironment accountEnv) {
        this.missingImagesFatal = missingImagesFatal;
        this.accountEnv = accountEnv;
    }

    /**
     * Returns false for values it does not handle, namely null or values without either prefix.
     * Returns true once a reference was handled, including a missing image that was ignored.
     */
    public boolean process(String key, String value, MutableDataProvider mdp) throws StringInterceptorException {
        if (value == null) {
            return false;
        }

        log.info("Getting Image for "+ value);

        S3FileId s3ImageId;
        if (value.startsWith(PREFIX_SYSTEM)) {
            try {
                // Example: "[systemImage:logo.png]" gives "logo.png"; without the closing bracket
                // the rest of the string is kept as it is.
                String imgPath = value.substring(PREFIX_SYSTEM.length());
                if (imgPath.endsWith(SUFFIX)) {
                    imgPath = imgPath.substring(0, imgPath.length() - SUFFIX.length());
                }
                // true is passed for system references and false for user references below;
                // otherwise the two branches are identical.
                s3ImageId = S3FileIdFactory.getS3ImageFileId(accountEnv, imgPath, true);
            } catch (InvalidParamException e) {
                throw new StringInterceptorException("Image Reference for key=\"" +
                        key + "\" value=\"" + value + "\" is invalid", true);
            }
        } else if (value.startsWith(PREFIX_USER)) {
            try {
                String imgPath = value.substring(PREFIX_USER.length());
                if (imgPath.endsWith(SUFFIX)) {
                    imgPath = imgPath.substring(0, imgPath.length() - SUFFIX.length());
                }
                s3ImageId = S3FileIdFactory.getS3ImageFileId(accountEnv, imgPath, false);
            } catch (InvalidParamException e) {
                throw new StringInterceptorException("Image Reference for key=\"" +
                        key + "\" value=\"" + value + "\" is invalid", true);
            }
        } else {
            // this value cannot be processed
            return false;
        }

        try {
            File localImageFile = ImageRequestProcessor.getImage(s3ImageId);
            mdp.setImage(key, localImageFile);
        } catch (FileNotFoundException e) {
            if (missingImagesFatal) {
                throw new StringInterceptorException(e.getMessage(), false);
            } else {
                // The warning uses the message of the root cause, so wrapping exceptions do not
                // hide the underlying reason.
                log.warn("Ignoring failed attempt to load image [" +
                        value + "].  Message=" +
                        ExceptionUtils.getRootCause(e).getMessage());
            }
        } catch (IOException e) {
            throw new StringInterceptorException(e, false);
        }

        // we have processed the value
        return true;
    }

    public static void main(String[] args) {
        // Traces the prefix stripping: the value has no closing bracket, so this prints fred.jpg.
        String value = PREFIX_SYSTEM + "fred.jpg";
        String imgPath = value.substring(PREFIX_SYSTEM.length());
        if (imgPath.endsWith(SUFFIX)) {
            imgPath = imgPath.substring(0, imgPath.length() - SUFFIX.length());
        }
        System.out.println(imgPath);
    }
}
