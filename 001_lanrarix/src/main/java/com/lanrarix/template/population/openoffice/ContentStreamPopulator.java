package com.lanrarix.template.population.openoffice;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Entry point to the content stream population implementation.
 */
public class ContentStreamPopulator {

    static final Logger log = LogManager.getLogger(ContentStreamPopulator.class);

    /**
     * Delegates to the implementation's check of the sensitive classes.
     *
     * @param value passed through to the implementation
     * @return the result of the check
     */
    public static boolean callBuildMethod(Boolean value) {
        // Passes the value straight through to ContentStreamPopulatorObfImpl; this class adds no
        // logic of its own.
        return ContentStreamPopulatorObfImpl.md5sForSensitiveClassesOk(value);
    }

}
