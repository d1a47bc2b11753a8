package com.lanrarix;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Gets the version number of the lanrarix .jar .  Note, if reading the
 * version information fails then the error is logged and the version
 * strings are left null.
 */
public final class Version  {

    /**
     * The single instance is built at class load, so version.txt is read once per class loader.
     */
    private static Logger       log = LogManager.getLogger(Version.class);

    private static Version instance = new Version();

    private String version_internal;
    private String version_external;
    
    private Version() {
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = this.getClass().getResourceAsStream("version.txt");
            // Read line by line and rejoined with '\n', so the parser is given the whole file as
            // one string.
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            com.lanrarix.util.Version ver = new com.lanrarix.util.Version(sb.toString());
            // Version and revision are joined with an underscore. For example, "2.1 " and " 45"
            // give "2.1_45".
            this.version_internal = ver.getVersionNumber().trim()+"_"+ver.getRevisionNumber().trim();
            // The public string is the version number only, without the revision.
            this.version_external = ver.getVersionNumber().trim(); 
                    
            
        } catch (Exception e) {
            // NB: This exception is caught as an error, as lanrarix can continue
            //     to run with an unknown version string.
            log.error("Unable to load version information", e);
        } finally  {
            // Closed in the finally block, so both are released even when reading or parsing
            // fails. The reader is closed first, then the stream.
            FileUtilities.close(reader);
            FileUtilities.close(in);            
        }
    }

    private String getVersionInternal() {
        return this.version_internal;
    }

    private String getVersionExternal() {
        return this.version_external;
    }

    /**
     * Returns the current version string (version and revision)
     * @return String (null if the version could not be read)
     */
    public static String getVersion() {
        return instance.getVersionInternal();
    }

    /**
     * Returns the version string presented to the customer
     * @return String (null if the version could not be read)
     */
    public static String getVersionPublic() {
        return instance.getVersionExternal();
    }       
    
    /**
     * Main for testing
     * @param args
     */
    public static void main(String[] args) {
        // Prints the internal version string and the running Java specification version.
        System.out.println(Version.getVersion());
        System.out.println(System.getProperty("java.specification.version"));
    }
}
