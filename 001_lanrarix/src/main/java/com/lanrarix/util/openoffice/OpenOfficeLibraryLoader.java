/*
 * Loads native OpenOffice libraries with System.load, either when loadNativeLibraries is called or
 * once at class initialization if the lanrarix.openoffice.libraries.doLoad property is true
 * (default false). Libraries load in the order NativeLibraryLoaderUtilities returns them. The
 * first UnsatisfiedLinkError ends the loop, so the rest are skipped, and the error is logged, not
 * rethrown. A debug line then reports how many libraries were found and how many loaded.
 */
package com.lanrarix.util.openoffice;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.NativeLibraryLoaderUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;

public class OpenOfficeLibraryLoader {

  private static final Logger log = LogManager.getLogger(OpenOfficeLibraryLoader.class);
  /**
   * Read once at class initialization, so changing the property later does not affect the static
   * block.
   */
  private static final boolean LOAD_NATIVE_LIBRARIES_DIRECTLY = 
    DMProperties.getBoolean("lanrarix.openoffice.libraries.doLoad", false);
  
  static /*preload*/ {
    if(LOAD_NATIVE_LIBRARIES_DIRECTLY) {
      loadNativeLibraries();
    }
  }

  public static void loadNativeLibraries() {
    File[] libs = NativeLibraryLoaderUtilities.getOONativeLibraries();
    if (log.isDebugEnabled()) {
      log.debug("Loading native libraries");
    }
    // i is declared outside the loop so the catch block can name the library that failed.
    int i = 0;
    int librariesLoaded = 0;
    
    if (libs != null) {
      try {
        for (i=0; i < libs.length; i++) {
          System.load(libs[i].getAbsolutePath());
          librariesLoaded++;
        }
      }
      catch (UnsatisfiedLinkError e) {
        // On a 64-bit JVM, the log advises on a 32/64-bit mismatch instead of naming the failed
        // library's path.
        if ("64".equals(System.getProperty("sun.arch.data.model"))) {
          log.warn(
            "64 bit Java is only compatible with 64 bit OpenOffice installations.  " +
            "On Solaris and OSX try running Java with -d32.  " +
            "On other platforms use a 32 bit Java installation."
          );  
          
          log.error(
            "Link Error and your Java is 64 bit but perhaps your OpenOffice is " +
            "not.  Try running Java in 32 bit mode if supported or use a 32 bit " +
            "Java VM.", e
          );
        }
        else {
          log.error("Problem loading library:" + libs[i].getAbsolutePath(), e);
        }
      }
    }
        
    if (log.isDebugEnabled()) {
      // When libs is null, both counts show 0.
      log.debug("Native libraries: " + (libs == null ? 0 : libs.length) + 
          " found, " + librariesLoaded + " loaded.");
    }
  }

}
