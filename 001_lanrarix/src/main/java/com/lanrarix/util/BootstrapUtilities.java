/*
 * Works out which office engine is installed and its version number by reading two of the engine's
 * own text files from its install directory. The EngineVersion constructor finds the bootstrap
 * file and then the version file under the first listed sub path that holds each one. It reads the
 * product key and the version lines from them. It then turns the MSI product version, or failing
 * that the product key, into a float and a version string. getEngineVersionInfo() can take the
 * install directory and the sub paths from DMProperties. Callers then compare the result with
 * isVersion or isVersionAtLeast.
 */
package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BootstrapUtilities {

    private static final Logger LOG = LogManager.getLogger(BootstrapUtilities.class);

    /**
     * Property keys read through DMProperties: the search path holds sub paths separated by ';',
     * and the location is the office install directory.
     */
    private static final String SEARCH_PATH_KEY = "lanrarix.openoffice.location.config.searchpath";
    private static final String LOCATION_KEY = "lanrarix.openoffice.location";

    private static final String BOOTSTRAP_BASE_NAME = "bootstrap";
    private static final String VERSION_BASE_NAME = "version";
    private static final String PRODUCT_KEY_PREFIX = "ProductKey=";
    private static final String OOO_BASE_VERSION_PREFIX = "OOOBaseVersion=";
    private static final String PRODUCT_MAJOR_PREFIX = "ProductMajor=";
    private static final String MSI_PRODUCT_VERSION_PREFIX = "MsiProductVersion=";

    public static class EngineVersion {

        // All fields in this class are derived from the office engine files
        // bootstrap[rc|.ini] & version[rc|.ini], found in the first of the given sub paths
        // under the office install dir that contains them.

        private String productKey;

        /**
         * These fields stay null when the matching line is missing from the version file; only
         * toString reads productMajorVersion and oooBaseVersion.
         */
        private String productMajorVersion;
        private String msiProductVersion;
        private String oooBaseVersion;
        private EngineType engineType;
        /**
         * Zero doubles as "unknown": the constructor tries the product key only while this is
         * still 0, and it stays 0 if no digit is found or parsing fails.
         */
        private float versionNumber;
        private String versionNumberString;

        public EngineVersion(String openOfficeInstallDir, String[] subPaths)
                throws IOException {

            // The suffix is appended with no dot on non-Windows platforms, so the names looked up
            // are "bootstraprc" and "versionrc" rather than "bootstrap.ini" and "version.ini".
            String fileSuffix = PlatformUtilities.isWindows() ? ".ini" : "rc";

            // Each locate call throws IOException if its file can't be found, so both files must
            // exist for construction to succeed.
            File bootstrapFile = locate(BOOTSTRAP_BASE_NAME + fileSuffix,
                    openOfficeInstallDir, subPaths);
            processBootstrapFile(bootstrapFile);

            File versionFile = locate(VERSION_BASE_NAME + fileSuffix,
                    openOfficeInstallDir, subPaths);
            processVersionFile(versionFile);

            // The MSI version is tried first; processVersionFile has already set it to null if the
            // line held only a "<...>" placeholder.
            if (msiProductVersion != null) {
                extractVersionNumber(msiProductVersion);
            }

            if (versionNumber == 0) { // if still unknown
                // If productKey is null because the bootstrap file had no ProductKey line,
                // extractVersionNumber returns at once and the version stays 0.
                extractVersionNumber(productKey);
            }
        }

        /**
         * Sub paths are tried in the order given and the first readable candidate wins. A null or
         * empty list is a programming error and gets IllegalArgumentException, while an unreadable
         * office directory or a file found under no sub path gets IOException.
         */
        private static File locate(String name, String officePath,
                String[] subPathsList) throws IOException {

            if (subPathsList == null || subPathsList.length == 0) {
                throw new IllegalArgumentException(
                        "subPaths must be specified");
            }

            File officeDir = new File(officePath);
            if (!officeDir.canRead() || !officeDir.isDirectory()) {
                throw new IOException("Cannot read directory [" + officePath
                        + "]");
            }

            File result = null;

            for (int i = 0; i < subPathsList.length; i++) {
                File resultNow = new File(officeDir, subPathsList[i] + "/"
                        + name);
                if (resultNow.canRead()) {
                    result = resultNow;
                    break;
                }
            }

            if (result == null) {
                // Joins the sub paths with ';', the same separator the search path property uses,
                // so the message shows the list as it was configured.
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < subPathsList.length; i++) {
                    if (i > 0) {
                        buff.append(';');
                    }
                    buff.append(subPathsList[i]);
                }

                throw new IOException("Unable to locate [" //
                        + name + "] under: [" //
                        + officeDir + "] using subPaths = [" //
                        + buff.toString() + "]");
            }

            return result;
        }

        private void processBootstrapFile(File bootstrapFile)
                throws IOException {
            BufferedReader fileReader = new BufferedReader(new FileReader(
                    bootstrapFile));
            try {
                String line;

                // The loop stops at the first ProductKey line, either through the break or through
                // the early return.
                while ((line = fileReader.readLine()) != null) {

                    String trimmedLine = line.trim();

                    // only the first ProductKey line is used
                    if (trimmedLine.startsWith(PRODUCT_KEY_PREFIX)) {
                        productKey = trimmedLine.substring(PRODUCT_KEY_PREFIX
                                .length());

                        // e.g ProductKey=OpenOffice 4.1.1 5701709332
                        String[] part = productKey.split(" ");
                        // The engine type is set only when the key has at least two
                        // space-separated parts; otherwise, or for an unknown prefix, engineType
                        // stays null and isLibreOffice is false.
                        if (part != null && part.length > 1) {
                            if (part[0].startsWith("LibreOffice")) {
                                engineType = EngineType.LIBRE_OFFICE;
                                // Returning here skips the break, but the finally block still
                                // closes the reader.
                                return;
                            }
                            if (part[0].startsWith("OpenOffice")) {
                                engineType = EngineType.OPEN_OFFICE;
                            }
                        }
                        break;
                    }
                }
            } finally {
                FileUtilities.close(fileReader);
            }
        }

        private void processVersionFile(File versionFile)
                throws IOException {
            BufferedReader fileReader = new BufferedReader(new FileReader(
                    versionFile));

            try {
                String line;

                // Every line is read with no early exit, so when a prefix repeats, the last
                // matching line wins.
                while ((line = fileReader.readLine()) != null) {

                    String trimmedLine = line.trim();

                    if (trimmedLine.startsWith(OOO_BASE_VERSION_PREFIX)) {
                        oooBaseVersion = trimmedLine
                                .substring(OOO_BASE_VERSION_PREFIX.length());
                    } else if (trimmedLine.startsWith(PRODUCT_MAJOR_PREFIX)) {
                        productMajorVersion = trimmedLine
                                .substring(PRODUCT_MAJOR_PREFIX.length());
                    } else if (trimmedLine
                            .startsWith(MSI_PRODUCT_VERSION_PREFIX)) {
                        msiProductVersion = trimmedLine
                                .substring(MSI_PRODUCT_VERSION_PREFIX.length());

                        // A value starting with '<' is an unfilled placeholder; clearing it makes
                        // the constructor fall back to the product key.
                        if (msiProductVersion.startsWith("<")) { // if of the
                                                                 // form
                                                                 // MsiProductVersion=<MSIPRODUCTVERSION>
                            msiProductVersion = null;
                        }
                    }

                }
            } finally {
                FileUtilities.close(fileReader);
            }
        }

        /**
         * Worked example: for "OpenOffice 4.1.1 5701709332", the first digit is at index 11, so
         * versionNumberString becomes "4.1.1 5701709332". The second dot is at index 3, so "4.1"
         * is parsed to 4.1f. For "4.1.1.9300" the string is kept whole and the number is also
         * 4.1f.
         */
        private void extractVersionNumber(String release) {
            if (release == null) {
                return;
            }

            // e.g. release
            // bootstrap.ini: ProductKey=OpenOffice 4.1.1 5701709332
            // msiProductVersion: 4.1.1.9300

            // Find 1st char position is a digit
            int startIndex = -1;

            for (int i = 0; i < release.length(); i++) {
                char ch = release.charAt(i);
                if (Character.isDigit(ch)) {
                    startIndex = i;
                    break;
                }
            }

            if (startIndex == -1) { // no digit
                return;
            }

            // The stored string keeps everything from the first digit on, including any text after
            // the version, even when the float parse fails.
            versionNumberString = release.substring(startIndex);

            int endIndex = versionNumberString.length();
            int dotCount = 0;

            for (int i = 0; i < versionNumberString.length(); i++) {
                char ch = versionNumberString.charAt(i);
                if (ch == '.') {
                    dotCount++;
                }
                // With fewer than two dots, endIndex stays at the full length. For input such as
                // "5 123" the parse then fails and the warning below is logged.
                if (dotCount == 2) {
                    endIndex = i;
                    break;
                }
            }

            try {
                versionNumber = Float.parseFloat(versionNumberString.substring(
                        0, endIndex));
            } catch (NumberFormatException e) {
                LOG.warn("version string not in expected format [" + release
                        + "]");
            }
        }

        public float getVersionNumberAsNumber() {
            return versionNumber;
        }

        public String getVersionNumberString() {
            return versionNumberString;
        }

        public String getProductKey() {
            return productKey;
        }

        public boolean isLibreOffice() {
            return EngineType.LIBRE_OFFICE.equals(engineType);
        }

        /**
         * Compares plain string prefixes against the full version string. It throws
         * NullPointerException if no digit was ever found, because versionNumberString is then
         * null.
         */
        public boolean isVersion(String version) {
            return getVersionNumberString().startsWith(version);
        }

        /**
         * The version is checked first. The type must also match only when testType is non-null,
         * so a null testType tests the number alone. An unknown version of 0 fails any positive
         * threshold.
         */
        public boolean isVersionAtLeast(EngineType testType,
                float testVersionNumber) {
            if (!(getVersionNumberAsNumber() >= testVersionNumber)) {
                return false;
            }
            if (testType != null) {
                EngineType myType = getEngineType();
                if (!testType.equals(myType)) {
                    return false;
                }
            }
            return true;
        }

        public EngineType getEngineType() {
            return engineType;
        }

        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("EngineVersion [productKey=").append(productKey);
            buff.append(", productMajorVersion=").append(productMajorVersion);
            buff.append(", msiProductVersion=").append(msiProductVersion);
            buff.append(", OOOBaseVersion=").append(oooBaseVersion);
            buff.append(", officeEngineType=").append(engineType);
            buff.append(", versionAsNumber=").append(versionNumber);
            buff.append(", versionNumberAsString=").append(
                    versionNumberString);
            buff.append("]");
            return buff.toString();
        }
    }

    /**
     * A class with a private constructor and only the two shared instances below. Equality and
     * hashing go by name, so comparisons use equals.
     */
    public static class EngineType {
        public static EngineType LIBRE_OFFICE = new EngineType("LibreOffice");

        public static EngineType OPEN_OFFICE = new EngineType("OpenOffice");

        private final String name;

        private EngineType(String name) {
            super();
            this.name = name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EngineType other = (EngineType) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The search path property is split on ';' into sub paths, which are tried in order under the
     * configured install directory.
     */
    public static EngineVersion getEngineVersionInfo()
            throws IllegalStateException, IOException {

        String officeInstallDir = DMProperties.getString(LOCATION_KEY);
        String[] pathList = DMProperties.getStringArray(SEARCH_PATH_KEY,
                ";");

        return getEngineVersionInfo(officeInstallDir, pathList);
    }

    public static EngineVersion getEngineVersionInfo(String officeInstallDir,
            String[] pathList) throws IOException {

        return new EngineVersion(officeInstallDir, pathList);
    }

    /**
     * Prints the details for each listed install directory and then the collected version strings.
     * An unreadable directory throws IOException and ends the run.
     */
    public static void main(String[] args) throws IOException {

        List<String> versions = new ArrayList<String>();

        String[] searchPathArray = { "MacOS", "Resources", "program" };

         String[] officeInstallDirList = { //
            "c:/Program Files (x86)/LibreOffice 3.6.7.2",
            "c:/Program Files (x86)/LibreOffice 5.0.6.3",
            "c:/Program Files (x86)/LibreOffice 4.3.7.2",
            "c:/Program Files/LibreOffice4.5.0.0-64",
            "c:/Program Files (x86)/OpenOffice.org 3",
            "c:/Program Files (x86)/OpenOffice 4.1.1" };

        for (int i = 0; i < officeInstallDirList.length; i++) {
            EngineVersion engineVersion = getEngineVersionInfo(officeInstallDirList[i], searchPathArray);
            System.out.println(engineVersion);
            versions.add(engineVersion.getVersionNumberString());
        }
        System.out.println("Sorted versions");
        // This is a lexicographic String sort, so versions are ordered character by character, not
        // numerically.
        Collections.sort(versions);
        for (int i = 0; i < versions.size(); i++) {
            System.out.println("  " + versions.get(i));
        }
    }
}
