/*
 * Turns bracketed image references in data values into streams of image files fetched from S3.
 * getImage matches the value against the "[systemImage:" or "[userImage:" prefix and strips the
 * prefix and an optional closing bracket. It then builds an S3 id for the account environment and
 * asks ImageRequestProcessor for a local copy, which it opens. A value that is null or has neither
 * prefix is reported as not handled. A missing file either fails or is skipped, depending on
 * missingImagesFatal.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.ImageSupplierInfo;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle image loading from S3
 *
 */
public class WebServicesImageSupplier implements ImageSupplier {

    private static final Logger log = LogManager.getLogger(WebServicesImageSupplier.class);
    private static final String PREFIX_USER = "[userImage:";
    private static final String PREFIX_SYSTEM = "[systemImage:";
    private static final String SUFFIX  = "]";

    /**
     * When true, a referenced image that cannot be found raises an ImageSupplierException. When
     * false, it is logged and skipped.
     */
    private final boolean missingImagesFatal;
    private final AccountEnvironment accountEnvironment;

    public WebServicesImageSupplier(boolean missingImagesFatal, AccountEnvironment accountEnvironment) {
        this.missingImagesFatal  = missingImagesFatal;
        this.accountEnvironment =  accountEnvironment;
    }

    @Override
    public ImageSupplierInfo getImage(String key, String value) throws ImageSupplierException {
        // The value is trimmed to 50 characters for the log, since it can be long.
        log.info("Getting Image for key="+key+" value="+ StringUtilities.trimTo(value,50));

        // Returning false tells the caller this supplier did not handle the value, so it has no
        // stream.
        if (value == null) {
            return new ImageSupplierInfo(false, null);
        }

        S3FileId s3ImageId;
        // Example: "[systemImage:logo.png]" becomes the path "logo.png", which is looked up with
        // the flag set to true. "[systemImage:fred.jpg" has no closing bracket and still becomes
        // "fred.jpg".
        if(value.startsWith(PREFIX_SYSTEM)){
            // strip off the prefix
            try {
                String imgPath = value.substring(PREFIX_SYSTEM.length());
                if(imgPath.endsWith(SUFFIX)){
                    imgPath = imgPath.substring(0, imgPath.length() - SUFFIX.length());
                }

                s3ImageId = S3FileIdFactory.getS3ImageFileId(
                        accountEnvironment,
                        imgPath,
                        true
                );
            } catch (InvalidParamException e) {
                throw new ImageSupplierException("Image Reference for key=\"" + key + "\" value=\"" + value + "\" is invalid");
            }

        } else if (value.startsWith(PREFIX_USER)) {
            // strip off the prefix
            try {
                // User references are parsed the same way as system references, but the id is
                // built with the flag set to false.
                String imgPath = value.substring(PREFIX_USER.length());
                if(imgPath.endsWith(SUFFIX)){
                    imgPath = imgPath.substring(0, imgPath.length() - SUFFIX.length());
                }

                s3ImageId = S3FileIdFactory.getS3ImageFileId(
                        accountEnvironment,
                        imgPath,
                        false
                );
            } catch (InvalidParamException e) {
                throw new ImageSupplierException("Image Reference for key=\"" + key + "\" value=\"" + value + "\" is invalid");
            }
        } else {
            // Any other text is left to other suppliers by reporting that this value was not
            // handled.
            return new ImageSupplierInfo(false, null);
        }

        try {
            // this call will take an exception if not found in the ImageStore
            File localImageFile = ImageRequestProcessor.getImage(s3ImageId);

            // The opened stream is returned without being closed here, so whoever receives the
            // ImageSupplierInfo owns it.
            FileInputStream fin = new FileInputStream(localImageFile);
            return new ImageSupplierInfo(true, fin);

        } catch (FileNotFoundException e) {
            if (missingImagesFatal) {
                throw new ImageSupplierException("Image not found:" + value);
            } else {
                log.warn("Ignoring failed attempt to load image [" + value+"].  Message=" + ExceptionUtils.getRootCause(e).getMessage());
                // Here the value counts as handled (true) but the stream is null. This lets
                // population go on without the image.
                return new ImageSupplierInfo(true, null);
            }
        } catch (IOException e) {
            // Only the message is kept. The IOException's cause is not attached or logged.
            throw new ImageSupplierException("IO error when getting image:" + value);
        }
    }


    public static class IdentifiableFileInputStream extends FileInputStream {

        private IdentifiableFileInputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void close() throws IOException {
            super.close();
        }
    }

    public static void main(String[] args) {
        String value = "[systemImage:fred.jpg";
        String imgPath = value.substring(PREFIX_SYSTEM.length());
        if(imgPath.endsWith(SUFFIX)){
            imgPath = imgPath.substring(0, imgPath.length() - SUFFIX.length());
        }
        System.out.println(imgPath);
    }
}
