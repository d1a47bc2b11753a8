package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilities for performing class loading related operations.  These include
 * loading the OpenOffice jars into the system classloader and locating
 * OpenOffice jar files
 */
public class ClassLoaderUtilities {

    /**
     * Logging utility
     */
    private static final Logger log =
    LogManager.getLogger(ClassLoaderUtilities.class);

    /**
     * Property for the location of the office
     */
    private static final String
        OPEN_OFFICE_LOCATION =
        DMProperties.getString("lanrarix.openoffice.location");

    /**
     * When the property is true, addOpenOfficeJars() targets the system classloader. Otherwise it
     * targets the nearest URLClassLoader above this class's loader.
     */
    public static final String ADD_TO_SYSTEM_LOADER_PROPERTY =
        "lanrarix.openoffice.libraries.loadIntoSystemCL";

    /**
     * Should the libraries be loaded into the system classloader by default
     */
    public static final boolean ADD_TO_SYSTEM_LOADER =
        DMProperties.getBoolean(ADD_TO_SYSTEM_LOADER_PROPERTY, false);

    /**
     * Search Location for Jar files
     */
    private static final String[] JAR_LOCATIONS;

    /**
     * All of the jars required for the Open Office support
     */
    private static final String[] JAR_FILES;

    /**
     * Should we copy the required jar files to a new location
     */
    private static final boolean
        COPY_JARS = DMProperties.getBoolean("lanrarix.openoffice.jars.copy", true);

    static {
        // Static initialisers run in textual order, so OPEN_OFFICE_LOCATION and log, declared
        // above, are already set here. A RuntimeException is logged and rethrown, which fails
        // class initialisation, and later uses of the class then fail as well.
        try {

            // Define the locations to search for jar files in
            JAR_LOCATIONS = getJarLocationArray("lanrarix.openoffice.jars.searchpath");

            // Define the list of jar files that are required by the libraries
            JAR_FILES = DMProperties.getStringArray("lanrarix.openoffice.jars.list", ";");

        } catch (RuntimeException re) {

            log.fatal("Unexpected error using static initialiser");
            throw re;

        }
    }

    /**
     * Flag to identify if the required libraries have been successfully
     * loaded and therefore if further attempts to load them should be
     * made
     */
    private static boolean OPEN_OFFICE_LIBRARIES_LOADED = false;

    /**
     * Add the open office jar files to the existing classloader.  Either the
     * system classloader or the nearest <code>java.net.URLClassLoader</code>
     * in the current classloader parent hierarchy is used.
     *
     * @throws IOException - error in locating &amp; copying the jar files
     */
    public static void addOpenOfficeJars() throws IOException {

        log.debug("Adding OpenOffice JARs to existing classloader");

        // If the OpenOffice libraries are not loaded then load them
        if (!OPEN_OFFICE_LIBRARIES_LOADED) {

            ClassLoader loader;

            if (ADD_TO_SYSTEM_LOADER) {

                log.debug("Loading jars into System classloader");

                // If the system loader is not a URLClassLoader, the overload below only logs and
                // adds nothing.
                loader = ClassLoader.getSystemClassLoader();

            } else {

                log.debug("Loading jars into nearest URL classloader");

                // Get the nearest URLClassLoader
                loader = ClassLoaderUtilities.class.getClassLoader();

                // The walk stops at the first URLClassLoader, at a null (bootstrap) parent, or at
                // the system loader. In the last two cases the loader passed on may not be a
                // URLClassLoader.
                while ((
                            loader != null &&
                            !(loader instanceof URLClassLoader)
                       ) &&
                       loader != ClassLoader.getSystemClassLoader()) {

                    // Get the classloader parent
                    loader = loader.getParent();

                }

            }

            // Add the openoffice jars
            addOpenOfficeJars(loader);
        // If the open office libraries are already loaded
        } else {

            log.debug("Open Office Libraries are already loaded.");

        }

    }

    /**
     * Adds the openoffice jars into the specified classloader.
     *
     * @param loader - the classloader to load the jars into
     * @throws IOException - error in locating &amp; copying the jar files
     */
    public static void addOpenOfficeJars(ClassLoader loader) throws IOException {

        // If we have a reference to an appropriate classloader
        if (loader instanceof URLClassLoader) {

            // Cast to appropriate class
            URLClassLoader
                cl = (URLClassLoader)loader;

            // Get a reference to the java.net.URLClassLoader class
            Class
                sysclass = URLClassLoader.class;

            // addURL is protected in URLClassLoader, so it is reached through reflection with
            // setAccessible. Any failure here, including a JVM refusing access, lands in the catch
            // below.
            try {

                // Retrieve the addURL method
                Method method = sysclass.getDeclaredMethod(
                    "addURL",
                    // Parameter types
                    URL.class);

                // Set accessible
                method.setAccessible(true);

                // Add all located jar files to the classloader
                File[] jars = locateJars();

                // locateJars() returns null when no jar was found, so nothing is added.
                if (jars != null) {

                    for (int i = 0; i < jars.length; i++) {

                        method.invoke(cl, new Object[] {jars[i].toURL()});

                    }

                }

                // Also add the OpenOffice native library directories
                File[] nativeLibDirs = NativeLibraryLoaderUtilities.getOONativeLibraryDirectories();

                // Native library directories go onto the same classpath as the jars.
                // OPEN_OFFICE_LIBRARIES_LOADED is set only after every add succeeds, so after a
                // failure a later call tries again.
                if (nativeLibDirs != null) {

                    for (int i = 0; i < nativeLibDirs.length; i++) {

                        method.invoke(cl, new Object[] {nativeLibDirs[i].toURL()});

                    }

                }

                // Set the flag that we have added the libraries
                OPEN_OFFICE_LIBRARIES_LOADED = true;

            // If some sort of exception is thrown whilst adding the jars
            // to the classloader
            } catch (Throwable t) {

                // Log the failure
                log.fatal(t);

                // Throwable is caught, so errors and the IOException from toURL() both reach the
                // caller as this RuntimeException, not as the declared IOException.
                throw new RuntimeException(
                    "Error, could not add URL to system classloader." +
                    "  Consider setting property" +
                    "\"lanrarix.openoffice.useCustomLoader\"=true", t);

            }

        // If URLClassLoader is not in the parent hierarchy
        } else {

            String loaderName;

            if (loader == null) {

                loaderName = "[null]";

            } else {

                loaderName = loader.getClass().toString();

            }

            // Only logs: no exception is thrown and the loaded flag stays false.
            log.fatal(
                "Error occured, URLClassLoader expected but " +
                loaderName + " received.  Could not continue.  Consider setting property" +
                "\"lanrarix.openoffice.useCustomLoader\"=true");

        }

    }

    /**
     * Locate the jar files and create a classloader over them.<p>
     *
     * If parent is already a BarrierClassLoader then parent is returned.<br>
     * If no URLs could be located then null is returned.
     *
     * @param parent
     *   ClassLoader that will be the parent of the new classloader
     *
     * @return
     *   ClassLoader configured with the required files
     *
     * @throws IOException
     *   If a located file cannot be converted to a URL
     */
    public static ClassLoader getOpenOfficeJarsClassLoader(ClassLoader parent)
        throws IOException {

        log.debug("Getting OpenOffice jars classloader");

        // If we are already using a BarrierClassLoader
        if (parent instanceof BarrierClassLoader) {

            // Returning the parent keeps barrier loaders from being nested inside each other.
            log.debug("Reusing existing classloader");

            // Return the existing classloader instance
            return parent;

        }

        ArrayList urls = new ArrayList();

        // Add all of the located Jar files to the URL
        File[] jars = locateJars();

        if (jars != null) {

            for (int i = 0; i < jars.length; i++) {

                urls.add(jars[i].toURL());

            }

        }


        // The marker resource finds the root of the code base holding the Lanrarix OpenOffice
        // classes. That root is added to the new loader so those classes can be loaded inside the
        // barrier.
        URL p =
            ClassLoaderUtilities.class
                        .getClassLoader()
                        .getResource("com/lanrarix/converter/openoffice/deployment marker.txt");
        if(p == null) {
            log.error("Class Path is missing the Lanrarix OpenOffice code");
        } else {
            if (log.isDebugEnabled()) log.debug("src base: "+p);
            String fname = p.toString();
            // The marker name holds a literal space, which the resource URL gives as %20. Decoding
            // first makes the length-based strip on the next line remove exactly the suffix.
            fname = fname.replaceAll("%20", " ");
            if (fname != null) fname = fname.substring(0, fname.length()-("com/lanrarix/converter/openoffice/deployment marker.txt".length()));
            // Example: "jar:file:/lib/d.jar!/com/.../deployment marker.txt" is stripped to
            // "jar:file:/lib/d.jar!/" and then cut to "jar:file:/lib/d.jar". A directory root such
            // as "file:/app/classes/" is left as it is.
            if (fname != null && fname.indexOf(".jar") != -1 &&
            	fname.lastIndexOf(".jar") < fname.length()-".jar".length()) {
            	fname = fname.substring(0, fname.lastIndexOf(".jar")+".jar".length()); //give us a rounder jar name
            }

            // add a simple version            
            if (fname != null) {
            	boolean added = false;
            	try {
            		// A jar: URL without "!/" can be rejected here; the exception is ignored and
            		// the "!/" form below covers that case.
            		urls.add(new URL(fname));
            		added = true;
            	} catch (Exception ex) {
            		// empty
            	}
            	try {
            		// also add version to demand local extraction
            		if (fname.endsWith(".jar")) {
            			urls.add(new URL(fname+"!/"));
            		}
            		added = true;
            	} catch (Exception ex) {
            		// empty
            	}

            	if (!added) {
            		log.warn("Could not add \""+fname+"\" (or derivative) as class loader URL");
            	}
            }

        }
        // Add the test classes directory if it exists
        File testEnv = new File("c:/projects/docmagnet/src/Test");
        if(testEnv.exists()) {
            urls.add( testEnv.toURL() );
        }

        File[] nativeLibDirs = NativeLibraryLoaderUtilities.getOONativeLibraryDirectories();

        // Add the Native OpenOffice libary directories
        if (nativeLibDirs != null) {

            for (int i = 0; i < nativeLibDirs.length; i++) {

                urls.add(nativeLibDirs[i].toURL());

            }

        }

        URL[] url = null;

        // With no URLs at all, null is returned instead of a loader, and callers must handle null.
        if (urls.size() > 0) {

            url = new URL[urls.size()];

            urls.toArray(url);

        }

        // If no URLs could be located
        if (url == null) {

            return null;

        }

        // Only class names under "com.lanrarix." that also contain "openoffice" are loaded
        // child-first by this loader.
        BarrierClassLoader
            cl = new BarrierClassLoader(
                new String[]{"com.lanrarix."}, url, parent);

        if (log.isDebugEnabled()) {

            log.debug("Custom ClassLoader created [" + cl + "] with parent [" +
                cl.getParent() + "]");

        }

        return cl;

    }

    /**
     * Returns a new, writable, uniquely named directory under <java.io.tmpdir>/lanrarix/jars,
     * after clearing stale siblings.
     */
    private static File getTmpDir() throws IOException {

        File
            tmpDir = new File(System.getProperty("java.io.tmpdir"));

        // Add a jars subdirectory
        tmpDir = new File(tmpDir, "lanrarix/jars");

        if (!tmpDir.exists()) {

            tmpDir.mkdirs();

        // If the directory exists then cleanup the old directories
        } else {

            // Clean-up renames and deletes entries, so existence is checked again before
            // returning.
            cleanupOld(tmpDir);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

        }
        int
            nUniqueTries = 1000;

        File
            uniqueTmp = null;

        // Each name combines the current time, a random part and the attempt index. After 1000
        // names that already exist, an IOException is thrown.
        for(int i=0; i<nUniqueTries; i++) {
            String
                rnd = "jar_" +System.currentTimeMillis()
                                + ((int)(Math.random()*124523))
                                + "_" + i;

            File
                f = new File(tmpDir, rnd);

            if (!f.exists()) {

                // Create and assign the directory
                f.mkdirs();

                uniqueTmp = f;

                break;

            }
        }

        if(uniqueTmp == null) {
            throw new IOException(
                "Could not create unique random dir after " +
                nUniqueTries + " attempts.");
        }

        if (!uniqueTmp.canWrite()) {

            throw new IOException("Unable to write into temp area:"
                +uniqueTmp.getPath());

        }

        return uniqueTmp;

    }

    /**
     * Deletes any tmp directories that have not been modified for a set period
     * (ms)
     * @param jarsRoot
     */
    private static void cleanupOld(File jarsRoot) {

        // Deletion takes two passes. An entry last modified more than 2 minutes ago (120000 ms) is
        // first renamed with a TODELETE prefix. It is deleted on a later pass if it is still that
        // old.
        final long
            // 2 minutes
            OLDNESS_DELTA = 2*1000*60;

        long
            deleteOlderThan = System.currentTimeMillis() - OLDNESS_DELTA;

        // make sure no old files hanging around
        File[] kids = jarsRoot.listFiles();

        // Called only when jarsRoot exists. listFiles() returns null for a path that is not a
        // directory.
        for(int i=0;i<kids.length;i++) {
            if(kids[i].lastModified()<deleteOlderThan) {

                if (kids[i].getName().startsWith("TODELETE")) {

                    // Should have been deleted on the previous tidy up, lets
                    // kill it now
                    FileUtilities.deleteRecursively(kids[i]);

                } else {

                    // Rename the directory to delete it later
                    kids[i].renameTo(
                        new File(
                            kids[i].getAbsoluteFile().getParent(),
                            "TODELETE" + kids[i].getName()));

                }
            }
        }

    }

    /**
     * Determine the location of the jar files and return an array of the
     * files found, or null if none were found.<p>
     *
     * The search is completed against locations that are defined within the
     * properties.  If a jar exists in more than one location then the first
     * one found will be used, the others will be ignored.<br>
     * If configured, the located jars are copied to a temporary location.
     *
     * @return
     * Array of jar files that need to be included in the classpath.
     * Otherwise null.
     */
    private static File[] locateJars() {

        // Create a Map to contain all of the located jar files
        Map
            locatedJarMap = new HashMap();

        // Loop over the jars
        for (int jarIndex = 0; jarIndex < JAR_FILES.length; jarIndex++) {

            // Locations are tried in search-path order, and the first one holding the jar wins.
            File
                locatedJarFile = null;

            // Loop over the locations to identify the jar file
            for (
                int locationIndex = 0;
                locationIndex < JAR_LOCATIONS.length;
                locationIndex++) {

                // Search-path entries that are not existing directories are skipped.
                if (new File(JAR_LOCATIONS[locationIndex]).isDirectory()) {

                    File
                        candidateJarFile = new File(JAR_LOCATIONS[locationIndex], JAR_FILES[jarIndex]);

                    if (candidateJarFile.exists()) {

                        if (log.isDebugEnabled()) {
                            log.debug("Located:" + candidateJarFile.getPath());
                        }

                        // Refer to the located jar file
                        locatedJarFile = candidateJarFile;

                        // Once found the first one, I do not need to search for more
                        break;

                    }

                }

            }

            // If the jar file has been located then add it to the list
            // of found files
            if (locatedJarFile != null) {

                // Keyed by file name, so duplicate names in the jar list collapse to one entry.
                // Because this is a HashMap, the returned order does not follow the jar list.
                locatedJarMap.put(locatedJarFile.getName(), locatedJarFile);

            }

        }

        // If no Jar files found in the searched locations
        if (locatedJarMap.isEmpty()) {

            log.error("None of the required JAR files have been found");

        } else {

            for (int jarIndex = 0; jarIndex < JAR_FILES.length; jarIndex++) {

                String
                    name = JAR_FILES[jarIndex];

                boolean
                    found = locatedJarMap.containsKey(name);

                if (found) {

                    log.info("Jar " + name + " located");

                } else if (log.isDebugEnabled()) {

                    log.info("Jar " + name + " not found");

                }

            }

        }

        // Now list all variables for printing purposes and object return
        // requirements
        List
            locatedJarList = new ArrayList(locatedJarMap.values());

        // If the jars are to be copied
        if (COPY_JARS) {

            // If copying fails, the error is logged and the original jar locations are returned.
            // Copies already made stay in the temp directory.
            try {

                File
                    tmpDir = getTmpDir();

                ArrayList
                    newJarsList = new ArrayList();

                Iterator it = locatedJarList.iterator();

                // Copy all the jars to a temporary location
                while (it.hasNext()) {

                    File
                        origJar = (File)it.next(),
                        newJar = new File(tmpDir, origJar.getName());

                    // Each file name is unique in the map, so copies never overwrite each other
                    // within tmpDir.
                    FileUtilities.copyFile(origJar, newJar);

                    // Add the new Jar
                    newJarsList.add(newJar);

                }

                // Now replace the list in locatedJarList variable
                locatedJarList = newJarsList;

                if (log.isDebugEnabled()) {

                    log.debug("jars copied to temp location:" + tmpDir);

                }

            // If an error occurred while copying the jar files
            } catch (IOException e) {

                log.error("Error copying office jar files to temp", e);

            }

        }

        File[] result = null;

        // An empty list yields null, not an empty array.
        if (!locatedJarList.isEmpty()) {

            // Create the array of files to be returned
            result = new File[locatedJarList.size()];

            locatedJarList.toArray(result);

        }

        return result;

    }

    /**
     * Get the locations that identify where to search for jar files.  Values
     * are processed so that a leading home reference resolves against the
     * OpenOffice location.
     *
     * @param property
     *   Property that defines the search location(s).  Multiple locations
     *   can be defined in a single property value separated by a semicolon
     *
     * @return
     *   The array of locations to be searched
     */
    private static final String[] getJarLocationArray(String property) {

        // Split at the semicolon
        String[]
            retval = DMProperties.getStringArray(
                property, ";", 
                new DMProperties.LeadingHomePropertyValueProcessor(OPEN_OFFICE_LOCATION+"/"));
        // A leading home reference in each entry resolves against OPEN_OFFICE_LOCATION + "/". This
        // runs from the static block, so OPEN_OFFICE_LOCATION must be declared above that block.
        return retval;

    }

    /**
     * Dumps the specified class's current ClassLoader chain to System.out.
     *
     * @param clazz
     */
    public static void dumpClassLoaderLineage(Class clazz)
    {
        // A null class prints "<null>" and no lineage.
        String className = clazz==null? "<null>" : clazz.getName();

        System.out.println("Dumping ClassLoader Lineage for class:"+className);
        if(clazz != null)
        {
            dumpClassLoaderLineage(clazz.getClassLoader(), "  ");
        }
    }

    /**
     * Dumps the specified ClassLoader and all of it's parents to System.out.
     *
     * @param loader - loader to dump
     * @param offset - the indentation
     */
    public static void dumpClassLoaderLineage(ClassLoader loader, String offset)
    {
        String displayText;

        if(loader == null)
        {
            // A null loader (bootstrap) ends the recursion.
            return;
        }
        else
        {
            displayText = loader.getClass().getName()+"@"+System.identityHashCode(loader);
        }

        System.out.println(offset+"ClassLoader:"+displayText);
        // Only a loader that names itself as its parent is caught here. Longer cycles would keep
        // recursing.
        if(loader.getParent() == loader)
        {
            // recursive loader hierarchy!
        }
        else
        {
            dumpClassLoaderLineage(loader.getParent(), offset+"  ");
        }
    }

    /**
     * A URLClassLoader that loads barrier classes from its own URLs before asking the parent, so
     * they bind to the jars given here.
     */
    public static class BarrierClassLoader
        extends URLClassLoader
    {
        
        /**
        * Logging utility
        */
       private static final Logger log =
       LogManager.getLogger(BarrierClassLoader.class);
        /**
         * [String[]] the set of packages that must be loaded by this classloader
         */
        private final String[] barrierPackages;

        /**
         * Constructor for objects of class BarrierClassLoader.
         *
         * @param barrierPackages - package prefixes to load in this classloader
         * @param urls - URLs to load classes from
         * @param parent - parent classloader to delegate to
         */
        public BarrierClassLoader(String[] barrierPackages, URL[] urls, ClassLoader parent) {

            super(urls, parent);

            this.barrierPackages = barrierPackages;

            if (log.isDebugEnabled()) {

                for (int i = 0; i < urls.length; i++)
                {

                    log.debug("BARRIER url:" + urls[i]);

                }

            }

        }


        /**
         * Loads the specified class.
         *
         * @param name - name of the class to load
         * @return the loaded class
         * @throws ClassNotFoundException if the class cannot be found
         */
        public synchronized Class loadClass(String name) throws ClassNotFoundException {

            // Invoke once for quicker in-loop referencing
            boolean
                isDebugEnabled = log.isDebugEnabled();

            // Must ensure that the barrier packages are stored within
            // this classloader
            boolean
                isBarrier = false;

            // Both rules must hold. "com.lanrarix.converter.openoffice.X" is loaded here, while
            // "com.lanrarix.util.Foo" goes to the parent.
            for (int i = 0; i < barrierPackages.length; i++)
            {

                if (name.startsWith(barrierPackages[i])
                    // only openoffice related classes are loaded here
                    && name.indexOf("openoffice") != -1) {

                    isBarrier = true;

                    break;

                }

            }

            Class
                c = null;

            if (isBarrier) {

                //If debugging is turned on then record the object
                if (isDebugEnabled) {

                    log.debug("barrier: might load " + name);

                }

                // Checked first because defining the same class twice in one loader raises a
                // LinkageError.
                c = findLoadedClass(name);

                if (c == null) {

                    try {

                        // findClass searches only this loader's URLs and skips the parent.
                        c = findClass(name);

                        resolveClass(c);

                        if (isDebugEnabled) {

                            log.debug("CUSTOM Loaded:" + name);

                        }

                    } catch (ClassNotFoundException e) {

                        // If the class is not on this loader's URLs, normal parent-first
                        // delegation is used.
                        if (isDebugEnabled) {

                            log.debug("Barrier: could not load class: " +
                                name + " exception ClassNotFoundException:" +
                                e.getMessage());

                        }

                        // fall back to standard delegation
                        c = super.loadClass(name);

                    }

                }

            } else {

                //If debugging is turned on then record the object
                if (isDebugEnabled)
                {
                    log.debug("barrier: parent can load " + name);
                }

                // Delegate the call up the parent hierarchy
                c = super.loadClass(name);

            }

            return c;

        }

    }

}
