/*
 * Stores rendered documents into the local file system for a "file:" destination. The constructor
 * validates the formats and the path and keeps any failure, which isValid and getInvalidDetails
 * report. With no explicit formats and a file path, it derives a single format from the path's
 * file name. execute copies each delivered file either into the directory or onto the path,
 * creating missing parents. It stops at the first IO failure. The destination has no pickup links
 * and no webhook result.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Local file store destination ("file:path[:formats]").
 * A path ending in '/' (or naming an existing directory) receives the documents under their
 * delivery names; any other path is the file written. Missing parent directories are created.
 */
public class LocalFileStoreDestination implements StoreDestination {

    private static final Logger log = LogManager.getLogger(LocalFileStoreDestination.class);

    /**
     * Holds the failure found at construction, reported by getInvalidDetails. It is null when the
     * destination is valid.
     */
    private final ServiceResultFailure epicFail;
    private final String path;
    private final String originalStoreToString;
    private final ConversionFormat[] overridingFormats;

    public LocalFileStoreDestination(ConversionFormat[] overridingFormats, String path, String requestId,
                                     String originalStoreToString) {
        this.path = path;
        this.originalStoreToString = originalStoreToString;

        // The helper returns the index of a bad format, or -1 when all formats are valid.
        int badIdx = StoreDestinationHelper.validateConversionFormats(overridingFormats);
        if (badIdx != -1) {
            String msg = "One of the formats (at idx:" + badIdx + ") specified is not valid in [" + originalStoreToString + "]";
            log.error(msg);
            epicFail = new ServiceResultFailure(null, msg, "1001", true, requestId);
        } else if (path == null || path.trim().isEmpty()) {
            String msg = "Cannot store file - no path specified in [" + originalStoreToString + "]";
            log.error(msg);
            epicFail = new ServiceResultFailure(null, msg, "1001", true, requestId);
        } else {
            epicFail = null;
        }

        // Without explicit formats, the file name of the path picks a single format.
        if (overridingFormats == null && !isDirectory()) {
            ConversionFormat fileFormat = ConversionFormat.getFormatForFileName(path);
            this.overridingFormats = fileFormat == null ? null : new ConversionFormat[] {fileFormat};
        } else {
            this.overridingFormats = overridingFormats;
        }
    }

    private boolean isDirectory() {
        // A trailing separator counts as a directory even if it does not exist yet. The file
        // system is checked on every call, so the answer follows whether the directory currently
        // exists.
        return path != null && (path.endsWith("/") || path.endsWith(File.separator) || new File(path).isDirectory());
    }

    @Override
    public boolean isValid() {
        return epicFail == null;
    }

    @Override
    public ServiceResultFailure getInvalidDetails() {
        return epicFail;
    }

    @Override
    public ServiceResultFailure execute(List<NamedFile> filesToStore, RenderInstruction instruction,
                                        AccountEnvironment accountEnv, List<PickupResult> pickupFiles,
                                        HttpServletRequest request) {
        for (NamedFile fileAndName : filesToStore) {
            // For a directory, only the last part of the delivery name is used. For example,
            // "out/" with "sub/a.pdf" writes "out/a.pdf". Any other path is used as the exact
            // target.
            File target = isDirectory() ? new File(path, new File(fileAndName.getFileName()).getName()) : new File(path);
            try {
                // The absolute form gives a relative bare name such as "a.pdf" a parent directory
                // (the working directory) instead of null.
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Unable to create directory " + parent);
                }
                FileUtilities.copyFile(fileAndName.getFile(), target);
                log.info("Stored " + fileAndName.getFileName() + " to " + target);
            } catch (IOException e) {
                String msg = "Error storing to file in [" + originalStoreToString + "] - IO problem";
                log.error(msg, e);
                // The first IO error ends the loop with a failure. Files already copied stay in
                // place.
                return new ServiceResultFailure(e, msg, "3000", false, instruction.getRequestId());
            }
        }
        // A null return means every file was stored.
        return null;
    }

    @Override
    public boolean isStream() {
        return false;
    }

    @Override
    public boolean isEmail() {
        return false;
    }

    @Override
    public boolean isPickup() {
        return false;
    }

    @Override
    public ConversionFormat[] getOverridingFormats() {
        return overridingFormats;
    }

    /**
     * @return the file name of the path, null for a directory
     */
    @Override
    public String getOverrideFileName() {
        // For example, "out/report.pdf" gives "report.pdf". DeliveryDocumentProvider uses that
        // name instead of the request's outputName.
        return isDirectory() ? null : new File(path).getName();
    }

    @Override
    public String getOriginalStoreToString() {
        return originalStoreToString;
    }

    @Override
    public String getShortTypeDesc() {
        return "file";
    }

    @Override
    public List<PickupResult> getPickupArtifacts() {
        // Local files produce no pickup links and no webhook result.
        return null;
    }

    @Override
    public RenderWebHookResult getWebHookResult() {
        return null;
    }
}
