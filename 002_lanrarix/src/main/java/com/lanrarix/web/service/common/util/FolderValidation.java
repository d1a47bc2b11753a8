package com.lanrarix.web.service.common.util;

import com.lanrarix.util.StringUtilities;

import java.io.File;

public class FolderValidation {

    /**
     * Checks that the path does not contain the ':' character
     * or any '..' elements.
     * @param path - a relative path
     * @return if safe return null else return a String describing the problem
     */
    public static String validateSafePath(String path) {
        String validationFailMsg = null;
        // A null or empty path passes and yields null.
        if (StringUtilities.isEmpty(path)) {
            // no path to check so it is ok
        } else {

            if (path.indexOf(':') != -1) {
                validationFailMsg = "cannot contain the ':' character";
            }

            // walk up through each element of the path
            File f = new File(path);
            String name = f.getName();
            // Every element is checked, so "a/../b" fails as well as "a/..", and " .. " counts
            // after trimming. When both rules fail, the '..' message is the one returned.
            while (name != null) {
                if (name.trim().equals("..")) {
                    validationFailMsg = "cannot contain the '..' sequence";
                }
                f = f.getParentFile();
                name = f == null ? null : f.getName();
            }
        }

        return validationFailMsg;
    }
}
