package com.lanrarix.template.security.crash;

import com.lanrarix.template.TemplateStoreException;

import java.io.File;

/**
 * Checks run on an uploaded template file before it is handed to a converter, so that a file the
 * converter cannot take is reported plainly instead of as a conversion failure.
 */
public class TemplateDefence {

    /**
     * Rejects an empty template file.
     */
    public static void runEarlyFileChecks(File templateFile) throws TemplateStoreException {
        if (templateFile.length() == 0) {
            throw new TemplateStoreException("Template file is empty:" + templateFile.getName());
        }
    }
}
