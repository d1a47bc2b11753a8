package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * OpenOfficeConnection implementation that starts up OpenOffice as a server
 * using the bootstrap utility.
 *
 */
public class BootstrapOpenOfficeConnection extends AbstractOpenOfficeConnection {

    //
    // constants
    //

    private static final int SLEEP_MILLISECONDS = DMProperties.getInt("lanrarix.openoffice.bootstrap.sleep.millis");

    /**
     * Number of attempts to resolve the pipe, with SLEEP_MILLISECONDS after each refusal. For
     * example, 20 retries at 500 ms allow about 10 seconds.
     */
    private static final int NUM_RETRIES = DMProperties.getInt("lanrarix.openoffice.bootstrap.retries");

    private static final String DEFAULT_PIPE_PREFIX = "pipe_";

    /**
     * Total pipe directory name length, prefix included. Digits fill the rest, e.g. 24 minus 5 for
     * "pipe_" leaves 19 digits.
     */
    private static final int MAX_PIPE_STRING_SIZE = 24;

    /**
     * Prefix length limits are inclusive, 3 to 10. Any prefix outside them falls back to
     * DEFAULT_PIPE_PREFIX.
     */
    private static final int MAX_PIPE_PREFIX_SIZE = 10;

    private static final int MIN_PIPE_PREFIX_SIZE = 3;


    //
    // members
    //

    private static final Logger log = LogManager.getLogger(BootstrapOpenOfficeConnection.class);

    private static final boolean CONVERT_ON_STARTUP = DMProperties
        .getBoolean("lanrarix.openoffice.server.convert.on.startup");

    private static final String CONVERT_ON_STARTUP_DOCUMENT = DMProperties
        .getString("lanrarix.openoffice.server.convert.on.startup.document");

    private static final String REGISTRY_COMMON_FILE = DMProperties
        .getString("lanrarix.openoffice.bootstrap.registry.common.file");

    private static final String REGISTRY_MODS_FILE = DMProperties
        .getString("lanrarix.openoffice.bootstrap.registry.registrymods.file");

    // Uno Component context used to communicate with OpenOffice.
    private XComponentContext xBootstrapContext;

    private XComponentLoader xComponentLoader;

    /**
     * Assigned at the start of initialise, so shutdown can silence and destroy the process even
     * when connecting fails.
     */
    private OpenOfficeServerLauncher.NonBlockingProcess process;

    private XDesktop xDesktop;

    private BootstrapUtilities.EngineVersion engineVersion;



    //
    // constructors
    //

    /**
     * Creates an instance of BootstrapOpenOfficeConnection
     *
     * @param officeExecFile the executable File of LibreOffice/OpenOffice. must
     * not be <code>null</code>
     * @param workingDir the file dir for the process to live under; its name is
     * used as the pipe name
     * @param logProperties if <code>true</code> will log the properties of the OO connection 
     * 
     * @throws ConversionException if attempts exceed the retries allowed in
     * attempting to start up OpenOffice. The exception's message will be
     * initiased with documentation on likely problems to investigate.
     */
    BootstrapOpenOfficeConnection(File officeExecFile, File workingDir, boolean logProperties)
            throws ConversionException, BootstrapPrimerException {

        // Stays false until every step succeeds. On any failure the finally block calls shutdown,
        // which stops the office process already launched.
        boolean initialised = false;
        OpenOfficeServerLauncher.NonBlockingProcess serverProcess = null;
        try {
            log.debug("commencing bootstrap launch");
            // The directory name doubles as the UNO pipe name, so it must be unique for each
            // running office.
            String pipeName = workingDir.getName();
            serverProcess = OpenOfficeServerLauncher.createPipeInstance(officeExecFile, pipeName, StringUtilities
                    .filePathToURLString(workingDir.getPath()));

            log.debug("commencing initialisation");
            initialise(pipeName, serverProcess, logProperties);
            
            // Version lookup failures are only logged. engineVersion then stays null, and
            // getEngineVersionInfo returns null.
            try {
                engineVersion = BootstrapUtilities.getEngineVersionInfo();
            } catch (IllegalStateException e) {
                log.warn("Unable to determine engine version info.  Lanrarix not initialized");
            } catch (IOException e) {
                log.warn("Unable to determine engine version info.  IO error:" + e.getMessage());
            }

            
            log.debug("commencing initialisation");
            initialised = true;
        } catch (IOException e) {
            log.debug("initialisation failed", e);
            throw new ConversionException(e);
        } catch (ConversionException e) {
            log.debug("initialisation failed", e);
            throw new ConversionException(e);
        } finally {
            if (!initialised) {
                shutdown();
            }
        }
    }
    


    private void initialise(String pipeName, OpenOfficeServerLauncher.NonBlockingProcess serverProcess,
            boolean logProperties) throws ConversionException, BootstrapPrimerException {

        // Retain the reference to the server process so we can shut it down later.
        process = serverProcess;

        try {
            XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);
            log.debug("Connecting to a running office ...");
            XUnoUrlResolver urlResolver = UnoUrlResolver.create(xLocalContext);

            String connectString = "uno:pipe,name=" + pipeName + ";urp;StarOffice.ComponentContext";
            // Only NoConnectException, meaning the office is not listening yet, is retried. Any
            // other failure from resolve ends the loop and is wrapped below. If NUM_RETRIES is
            // zero, no attempt is made and the diagnostic below is thrown.
            for (int i = 0; i < NUM_RETRIES; i++) {
                try {
                    Object context = urlResolver.resolve(connectString);
                    xBootstrapContext = (XComponentContext) UnoRuntime.queryInterface(XComponentContext.class, context);
                    if (xBootstrapContext == null) {
                        throw new BootstrapException("Unable to obtain a connection to Open Office");
                    }
                    log.debug("Connected");
                    break;
                } catch (NoConnectException ex) {
                    Thread.sleep(SLEEP_MILLISECONDS);
                }
            }
            // Still null here means every attempt was refused.
            if (xBootstrapContext == null) {
                StringBuilder buf = new StringBuilder();
                buf.append("Unable to connect to Open Office.  It has not started correctly.\n");
                buf.append("Check:\n");
                buf.append("  - your \"lanrarix.openoffice.location\" setting (currently \"");
                buf.append(DMProperties.getString("lanrarix.openoffice.location"));
                buf.append("\")\n");
                buf.append("  - you have write-permission to your home dir and temp dir\n");
                buf.append("  - whether you have .crash-report files in your home dir from Open Office\n");
                buf.append("  - whether installing another Java version helps (this has been noted for Open Office on some\n");
                buf.append("    headless installations).\n");
                buf.append("  - http://www.lanrarix.com FAQ");
                throw new ConversionException(buf.toString());
            }
            XMultiComponentFactory xBootstrapServiceManager = xBootstrapContext.getServiceManager();

            logConnectionDetails(logProperties);
            
            Object desktop = xBootstrapServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop",
                    xBootstrapContext);
            // The same Desktop instance serves as the document loader and as the handle terminated
            // on shutdown.
            xComponentLoader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class, desktop);
            xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, desktop);

            // Priming runs inside the constructor, so a DisposedException during the first
            // conversion surfaces as BootstrapPrimerException to the primer.
            if (CONVERT_ON_STARTUP) {
                doInitialConvert();
            }
        } catch (BootstrapPrimerException e) {
            throw e;
        } catch (Exception e) {
            throw new ConversionException(e);
        } catch (UnsatisfiedLinkError e) {
            if ("64".equals(System.getProperty("sun.arch.data.model"))) {
                log
                    .warn("64 bit Java is only compatible with 64 bit LibreOffice/OpenOffice installations.  On Solaris and OSX you could try running Java with -d32.  On other platforms use a 32 bit Java installation.");
                throw new ConversionException("Your Java is 64 bit but perhaps your LibreOffice/OpenOffice is not.", e);
            } else {
                log.warn("32 bit Java is only compatible with 32 bit LibreOffice/OpenOffice installations.");
                throw new ConversionException("Your Java is 32 bit but perhaps your LibreOffice/OpenOffice is not.", e);
            }
        }
    }

    private void logConnectionDetails(boolean logProperties) throws com.sun.star.uno.Exception {
        if (logProperties) {
            // Read the configuration once before looking up individual settings.
            OOUtilities.getConfigurationSettings(xBootstrapContext, new String[] {});
            
            String name = null; // have to declare this out here so name is "in scope" lower in this method...
            String version = null; // have to declare this out here so version is "in scope" lower in this method...

            String[] versions = DMProperties.getStringArray(
                    "lanrarix.openoffice.bootstrap.connection.properties.log.versionPropertiesSearch", ";");
            List versionProps = OOUtilities.getConfigurationSettings(xBootstrapContext, versions);
            // Settings are searched in configured order, and the first one present wins. If none
            // is present, version stays null and is left out of the message.
            for (int i = 0; i < versions.length; i++) {
                if (versionProps.get(i) != null) {
                    version = (String) versionProps.get(i);
                    // found first non-null value, so stop now
                    break;
                }
            }

            String[] names = DMProperties.getStringArray(
                    "lanrarix.openoffice.bootstrap.connection.properties.log.namePropertiesSearch", ";");
            List nameProps = OOUtilities.getConfigurationSettings(xBootstrapContext, names);
            for (int i = 0; i < names.length; i++) {
                if (nameProps.get(i) != null) {
                    name = (String) nameProps.get(i);
                    // found first non-null value, so stop now
                    break;
                }
            }

            StringBuffer msg = new StringBuffer();
            if (!StringUtilities.isEmpty(name)) {
                msg.append(name);
            }
            if (!StringUtilities.isEmpty(version)) {
                msg.append(" version " + version);
            }
            // With neither name nor version found, an empty line is logged.
            if (msg.length() > 0) {
                msg.insert(0, "Connected to engine:");
            }
            log.info(msg.toString());
            
            
            // Logs whether OpenGL is active.
            if (log.isDebugEnabled()) {
                // A failure reading this setting is only logged and does not fail the connection.
                try {
                    msg = new StringBuffer();
                    List openGLActiveVals = OOUtilities.getConfigurationSettings(
                            xBootstrapContext, new String[] { "org.openoffice.Office.Common/VCL/UseOpenGL" });
                    String openGLActive = null;
                    if (openGLActiveVals.size() > 0 && openGLActiveVals.get(0) != null) {
                        openGLActive = String.valueOf(openGLActiveVals.get(0));
                    }
                    msg.append("OpenGL active:").append(openGLActive);
                    log.debug(msg.toString());
                } catch (Exception e) {
                    log.warn("Error testing OPENGL configuration", e);
                }
            }
        }

    }

    @Override
    protected XComponentLoader getComponentLoader() {
        return xComponentLoader;
    }


    @Override
    public void shutdown() {
        super.shutdown();

        // The process output is silenced before terminating the office.
        if (process != null) {
            process.goSilent();
        }

        // Termination runs on its own thread, so a hung office cannot hold up shutdown for more
        // than 10 seconds. After that the process is destroyed regardless. With a null desktop the
        // thread completes at once.
        OfficeGracefulTerminator terminator = new OfficeGracefulTerminator(xDesktop);
        terminator.await(10000);
        if (!terminator.completed()) {
            log.debug("office shutdown not gracefully completed");
        } else {
            log.debug("office shutdown gracefully completed");
        }
        terminator = null;

        // Destroyed whether or not the graceful terminate completed.
        if (process != null) {
            process.destroy();
        }
    }


    /**
     * Calls XDesktop.terminate on a daemon thread and signals completion. The daemon flag means a
     * stuck terminate cannot keep the JVM alive.
     */
    private static class OfficeGracefulTerminator implements Runnable {
        private Thread thread;

        private XDesktop xDesktop;

        private boolean completed;

        public OfficeGracefulTerminator(XDesktop xDesktop) {
            this.xDesktop = xDesktop;

            thread = new Thread(this, "OfficeGracefulTerminator");
            thread.setDaemon(true);
            thread.start();
        }

        public boolean completed() {
            return completed;
        }

        public void await(long maxWait) {
            try {
                synchronized (this) {
                    // The flag is checked under the same lock that run notifies under. So if
                    // termination finished before this point, the wait is skipped instead of
                    // lasting the full maxWait.
                    if (!completed) {
                        wait(maxWait);
                    }
                }
            } catch (InterruptedException e) {
                log.info("wait interrupted");
            }
        }

        @Override
        public void run() {
            try {
                if (xDesktop != null) {
                    xDesktop.terminate();
                    // Gives the office 2 seconds to exit before completion is reported.
                    Thread.sleep(2000);
                }
            } catch (Exception ex) {
                log.debug("An error occurred during xDesktop.terminate().", ex);
            } finally {
                xDesktop = null;
                completed = true;
                synchronized (this) {
                    notify();
                }
            }
        }

    }


    /**
     * Creates a new uniquely named directory under the "lanrarix" folder of
     * the temp area, to be used as the pipe directory, and installs the
     * registry files into it.
     *
     * @return the created directory
     * @throws IOException if the temp area is not writable or no unique
     * directory could be created
     */
    static synchronized File createUniquePipeDir() throws IOException {

        final int maxAttempts = 100;
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        if (!tmpDir.canWrite()) {
            throw new IOException("Unable to write into temp area:" + tmpDir.getPath());
        }

        // we want to ensure this is a lanrarix dir so we can do controlled
        // cleanups
        tmpDir = new File(tmpDir, "lanrarix");
        // The lanrarix folder may not exist yet; mkdirs below creates it together with the
        // candidate.
        if (tmpDir.exists() && !tmpDir.canWrite()) {
            throw new IOException("Unable to write into temp area:" + tmpDir.getPath());
        }

        Random rand = new Random();
        for (int i = 0; i < maxAttempts; i++) {
            String rndDirName = getUniquePipeDirString(rand);
            File candidate = new File(tmpDir, rndDirName);
            // The method is synchronized, so two callers in this JVM cannot claim the same name
            // between the exists check and mkdirs. Up to 100 random names are tried, and existing
            // ones are skipped.
            if (!candidate.exists()) {
                if (!candidate.mkdirs()) {
                    throw new IOException("Unable to create tmp dir:" + candidate.getPath());
                }
                // A failed registry install is only logged, and the directory is still returned.
                if (!createRegistryCommonFile(candidate)) {
                    log.warn("Unable to create registry common file.");
                }
                return candidate;
            }
        }
        throw new IOException("Unable to create unique pipe dir in \"" + tmpDir.getPath() + "\" after " + maxAttempts
                + " attempts");
    }

    /**
     * Return a string that looks like pipe_353909496790692584, made of the
     * configured prefix followed by random digits
     *
     * @param rand stochastic generator
     * @return the pipe directory name
     *
     */
    static String getUniquePipeDirString(Random rand) {

        String prefix = getValidPipePrefix();
        // Examples: "pipe_" gives 19, a 3-character prefix gives 21, a 10-character prefix gives
        // 14.
        int lengthToUse = MAX_PIPE_STRING_SIZE - prefix.length();

        // Math.abs(long) will result in a negative number when long is
        // Long.MIN_VALUE, so mask off the sign bit instead.
        String randomNumString = Long.toString(rand.nextLong() & Long.MAX_VALUE);
        // Drop leading digits if the number is too long, or pad with
        // leading zeros if it is too short.
        int difference = randomNumString.length() - lengthToUse;
        // A masked long has at most 19 digits. With a 10-character prefix the leading digits are
        // dropped to keep 14. With a 3-character prefix, zeros are prepended to reach 21. The
        // result is always exactly MAX_PIPE_STRING_SIZE characters long.
        if (difference > 0) {
            randomNumString = randomNumString.substring(difference);
        } else if (difference < 0) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < (0 - difference); i++) {
                buffer.append("0");
            }
            buffer.append(randomNumString);
            randomNumString = buffer.toString();
        }
        return prefix + randomNumString;
    }

    /**
     * Get the proper prefix for pipe directory name. The prefix is important so
     * make sure we avoid exceptions from bad values.
     * <PRE>e.g.
     * null
     * shorter than minimum
     * larger than maxinum
     * chars not valid on file system
     * </PRE>
     *
     * @return DEFAULT_PIPE_PREFIX if the value in properties is not valid
     */
    static String getValidPipePrefix() {

        String prefix = DMProperties.getString("lanrarix.openoffice.bootstrap.random.pipe.prefix");
        if ((prefix == null) || (prefix.equals(""))) {
            log.warn("Cannot use null or empty string as a prefix for the pipe directory."
                    + "  Found: " + prefix + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
            prefix = DEFAULT_PIPE_PREFIX;
        } else if (prefix.length() > MAX_PIPE_PREFIX_SIZE) {
            log.warn("Prefix for the pipe directory cannot be more than " + MAX_PIPE_PREFIX_SIZE 
                    + " characters.  Found: " + prefix + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
            prefix = DEFAULT_PIPE_PREFIX;
            
        } else if (prefix.length() < MIN_PIPE_PREFIX_SIZE) {
            log.warn("Prefix for the pipe directory cannot be less than " + MIN_PIPE_PREFIX_SIZE 
                    + " characters.  Found: " + prefix + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
            prefix = DEFAULT_PIPE_PREFIX;
        } else if (!prefix.matches("[0-9a-zA-Z\\-\\.\\_]*")) {
            // For Windows platforms this would include < (less than), 
            // > (greater than), : (colon), " (double quote), / (forward quote), \ (back quote),
            // | (vertical bar or pipe), ? (question mark), and * (asterisk). 
            log.warn("String must be alpha numeric and/or containing '-' (hyphen), '.' (period), '_' (underscore)."
                    + "  Found: " + prefix + ".  Using default value: " + DEFAULT_PIPE_PREFIX);
            prefix = DEFAULT_PIPE_PREFIX;
        }
        return prefix;
    }


    /**
     * Creates user/registry/data/org/openoffice/Office under the pipe directory and copies the
     * configured resources into it as Common.xcu and registrymodifications.xcu. Returns false
     * without installing anything when mkdirs fails, which includes the directory already
     * existing. Each file is installed unless its preInstall property is false; a missing property
     * counts as true.
     */
    private static boolean createRegistryCommonFile(File pipeDirectory) throws IOException {
        boolean success = false;

        StringBuffer directoryBuffer = new StringBuffer(pipeDirectory.getCanonicalPath());
        directoryBuffer.append(File.separator);
        directoryBuffer.append("user");
        directoryBuffer.append(File.separator);
        directoryBuffer.append("registry");
        directoryBuffer.append(File.separator);
        directoryBuffer.append("data");
        directoryBuffer.append(File.separator);
        directoryBuffer.append("org");
        directoryBuffer.append(File.separator);
        directoryBuffer.append("openoffice");
        directoryBuffer.append(File.separator);
        directoryBuffer.append("Office");
        String directoryName = directoryBuffer.toString();
        File directory = new File(directoryName);
        success = directory.mkdirs();
        if (success) {
            if (DMProperties.getBoolean("lanrarix.openoffice.bootstrap.registry.common.file.preInstall", true)) {
                String fileName = "Common.xcu";
                String commonsFileName = directoryName + File.separator + fileName;
                log.debug("Installing " + commonsFileName);
                File commonsFile = new File(commonsFileName);
                InputStream inputStream = BootstrapOpenOfficeConnection.class.getClassLoader().getResourceAsStream(
                        REGISTRY_COMMON_FILE);

                try {
                    FileUtilities.storeToFile(inputStream, commonsFile);
                } finally {
                    FileUtilities.close(inputStream);
                }
            }
            if (DMProperties.getBoolean("lanrarix.openoffice.bootstrap.registry.registrymods.file.preInstall", true)) {
                String fileName = "registrymodifications.xcu";
                String outputFileName = directoryName + File.separator + fileName;
                log.debug("Installing " + outputFileName);
                File file = new File(outputFileName);
                InputStream inputStream = BootstrapOpenOfficeConnection.class.getClassLoader().getResourceAsStream(
                        REGISTRY_MODS_FILE);
                try {
                    FileUtilities.storeToFile(inputStream, file);
                } finally {
                    FileUtilities.close(inputStream);
                }
            }
        } else {
            log.warn("Could not create directory: " + directoryBuffer.toString());
        }

        return success;
    }

    /**
     * Loads a seed document, updates its TOC and saves it as ODT, Word and PDF, so the first real
     * conversion does not pay the start-up cost of each filter.
     */
    private void doInitialConvert() throws ConversionException, IOException, URISyntaxException, BootstrapPrimerException {
        long start = System.currentTimeMillis();
        File ooFile = null;
        File wordFile = null;
        File pdfFile = null;
        File dummyTempFile = null;
        InputStream dummyDocInputStream = null;
        OODocumentHandle docHandle = null;
        try {

            // Write file in all 3 formats, so all conversion fragments get
            // primed.
            ooFile = FileUtilities.createTempFile("dm_init", "odf");
            wordFile = FileUtilities.createTempFile("dm_init", "doc");
            pdfFile = FileUtilities.createTempFile("dm_init", "pdf");
            dummyTempFile = FileUtilities.createTempFile("dummy", ".doc");
            // get a seed doc to load
            dummyDocInputStream = getClass().getClassLoader().getResourceAsStream(CONVERT_ON_STARTUP_DOCUMENT);
            // A missing seed document only logs a warning; start-up continues unprimed.
            if (dummyDocInputStream == null) {
                log.warn("===========================================================================");
                log.warn("Could not find " + CONVERT_ON_STARTUP_DOCUMENT
                        + ".  Your first conversion will be slower than usual.");
                log.warn("===========================================================================");
            } else {
                FileUtilities.storeToFile(dummyDocInputStream, dummyTempFile);
                try {
                    // and use that to prime
                    docHandle = loadDocument(StringUtilities.filePathToURLString(dummyTempFile.getPath()));
                    updateTOC(docHandle);

                    // The save leg
                    saveDocument(docHandle, StringUtilities.fileToURLString(ooFile), ConversionFormat.FORMAT_ODT, null);
                    saveDocument(docHandle, StringUtilities.fileToURLString(wordFile), ConversionFormat.FORMAT_WORD,
                            null);
                    saveDocument(docHandle, StringUtilities.fileToURLString(pdfFile), ConversionFormat.FORMAT_PDF, null);

                    closeDocument(docHandle);
                } catch (ConversionServiceFailureException e) {
                    // we may find a 'disposed exception'. Ok that means this
                    // bootstrap is not
                    // ok but we can get a new working start by restarting with
                    // another instance
                    // look at each linked exception for one of these errors.
                    boolean primeProblemDetected = false;
                    // Walks the whole cause chain, so a DisposedException at any depth marks the
                    // start-up as retryable. The seen set stops the walk on a cycle in the chain (a
                    // throwable that is its own cause, or a longer loop), which would otherwise
                    // loop forever.
                    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
                    for (Throwable walker = e; walker != null && seen.add(walker); walker = walker.getCause()) {
                        if (walker instanceof DisposedException) {
                            primeProblemDetected = true;
                            break;
                        }
                    }
                    // Any other failure propagates unchanged and is not retried by the primer.
                    if (primeProblemDetected) {
                        throw new BootstrapPrimerException(e);
                    } else {
                        throw e;
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Converter primed in millis:" + (System.currentTimeMillis() - start));
                }
            }
        } finally {
            // Temp files are removed on every path, including failures.
            FileUtilities.close(dummyDocInputStream);
            FileUtilities.delete(ooFile);
            FileUtilities.delete(wordFile);
            FileUtilities.delete(pdfFile);
            FileUtilities.delete(dummyTempFile);
        }

    }

    @Override
    public BootstrapUtilities.EngineVersion getEngineVersionInfo() {
        return engineVersion;
    }
    
    //
    // inner classes
    //

    static class BootstrapPrimerException extends Exception {
        public BootstrapPrimerException(Throwable t) {
            super(t);
        }
    }



} // end BootstrapOpenOfficeConnection
