package com.lanrarix;

import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.AbstractFeatureSet;
import com.lanrarix.util.Configuration;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.InvalidLicenseException;
import com.lanrarix.util.KeyedFeatureSet;
import com.lanrarix.util.StartupException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * Public management interface for Lanrarix.  This class is used to initialise
 * sub-systems and shutdown. The initialisation can also be used to pass in a
 * configuration to initialise the Lanrarix properties with.
 */
public final class SystemManager {

    /**
     * Set only after every sub-system has started, and cleared by release. While it is true,
     * initialise does nothing.
     */
    private static boolean initialised = false;

    /** The log. */
    private static final Logger log = LogManager
            .getLogger(SystemManager.class);

    /**
     * Loaded by name in validateFeatureStatus. The class must have a public constructor taking a
     * single Boolean.
     */
    private static final String FEATURES_CLASS_EVAL = "com.lanrarix.util.KeyedFeatureSet";

    /**
     * Classpath resource holding the license key. When it is absent, a null stream is passed on
     * and the key comes from properties.
     */
    private static final String KEY_FILE = "lanrarix.key";

    /**
     * Taken from the feature set on every validation and passed to both worker factories. It stays
     * 0 until a license has been read.
     */
    private static int throttleLevel = 0;

    /**
     * Main initialisation.  This method is equivalent to:
     * <code>
     * SystemManager.initialise (null);
     * </code>
     *
     * @exception StartupException
     *     if there is an error opening, or processing the Lanrarix Configuration.
     */
    public static synchronized void initialise () throws StartupException {
        initialise (null);
    }

    /**
     * Initialise the system with the given configuration. If Lanrarix
     * was already been initialised then this method does nothing.
     * Otherwise it will set-up:
     * <code><ul>
     * <li>config - lanrarix properties (passed in)</li>
     * <li>converter pool - reusable open office converter engine pool</li>
     * <li>populator workers - report generators</li>
     * <li>converter workers - document converters</li>
     * <li>template store - templates and pre-complied template structures</li>
     * </ul></code>
     *
     * @param configuration the configuration to initialise with.
     * @exception StartupException
     *     if there is an error opening, or processing the Lanrarix Configuration.
     */
    public static synchronized void initialise (Configuration configuration)
            throws StartupException {

        // Used only for the debug timing message once start-up finishes.
        long start = System.currentTimeMillis ();
        String version = Version.getVersion ();
        if (log.isInfoEnabled ()) {
            log.info ("Lanrarix version [" + version + "] initialising");
        }

        // Start-up order matters. Config comes first because the license check reads the
        // configured converter count. The pool is then built with the licensed maximum, and the
        // license is checked again against the pool's own count.
        try {
            // if initialised then continue normally.... (this is expected),
            if (!initialised) {
                // load configuration, unless one is being passed to us, go
                // load defaults.
                initConfig (configuration);

                // Install our license and check it's good .....
                int maxConverters = validateFeatureStatus (true);

                // init openoffice pool else we cannot init workers
                initConverterPool (maxConverters);

                // We have the converter pool, double check our configuured
                // max converter count
                validateFeatureStatus (false);

                // set-up our worker instances
                initConverterWorkers (throttleLevel);
                // Both worker factories take the throttle level set by the license check above, so
                // they must run after it.
                initPopulatorWorkers (throttleLevel);

                // set-up the store of templates and template structures
                initTemplateStore ();

                // set-up renders
                RendererRegistry.initialise ();

                // setup shutdown hook
                java.lang.Runtime.getRuntime ().addShutdownHook (
                        SHUTDOWN_HOOK);

                // Set last, so a failure part-way leaves the flag false and a later call starts
                // again from the beginning.
                initialised = true;
                if (log.isDebugEnabled ()) {
                    log.debug ("Lanrarix initialised in "
                            + (System.currentTimeMillis () - start) + " ms");
                }
            }
        } catch (InvalidLicenseException e1) {
            // Caught first so a license failure reaches the caller unwrapped.
            // validateFeatureStatus has already released whatever had started.
            throw e1;
        } catch (ConverterFactory.ConverterFactoryException e) {
            throw new StartupException (e.getMessage (), e);
        } catch (PopulatorFactory.PopulatorFactoryException e) {
            throw new StartupException (e.getMessage (), e);
        } catch (TemplateStoreException e) {
            throw new StartupException (e.getMessage (), e);
        } catch (ConverterPoolException e) {
            throw new StartupException (e.getMessage (), e);
        }
    }

    /**
     * Release Lanrarix, This releases all the internal structures and
     * instances.
     */
    public static synchronized void release () {

        // Teardown runs roughly in reverse of start-up. Config properties are released last, after
        // every sub-system that reads them.
        log.info ("Lanrarix shutting down");

        // release renderers
        RendererRegistry.shutdown ();

        // released template store
        releaseTemplateStore ();

        // released converter and populator workers
        releaseConverterWorkers ();
        releasePopulatorWorkers ();

        // released openoffice engine pool
        releaseConverterPool ();

        // release config properties
        releaseConfig ();

        // remove shutdown hook
        try {
            // Removing a hook throws IllegalStateException while the JVM is shutting down. That is
            // the case when release runs from SHUTDOWN_HOOK itself.
            java.lang.Runtime.getRuntime ().removeShutdownHook (
                    SHUTDOWN_HOOK);
        } catch (IllegalStateException e) {
            // invalid for shutdown in progress
        }
        // release does not test this flag, so calling it when not initialised still runs every
        // release step.
        SystemManager.initialised = false;

        if (log.isDebugEnabled ()) {
            log.debug ("Lanrarix shut down");
        }
    }

    /** True if Lanrarix has already been initialised. */
    public static boolean isInitialized () {
        return initialised;
    }

    /*
     * Configuration Management
     */

    private static void initConfig (Configuration configuration) {
        DMProperties.initialise (configuration);
    }

    private static void initConverterPool (int maxConverters)
            throws ConverterPoolException {
        ConverterPool.initialise (maxConverters);
    }

    private static void initTemplateStore () throws TemplateStoreException {
        TemplateStoreFactory.initialise ();
    }

    private static void initConverterWorkers (int throttleLevel)
            throws ConverterFactory.ConverterFactoryException {
        ConverterFactory.initialise (throttleLevel);
    }

    private static void initPopulatorWorkers (int throttleLevel)
            throws PopulatorFactory.PopulatorFactoryException {
        PopulatorFactory.initialise (throttleLevel);
    }

    /** A shutdown hook to be called at JVM shutdown */
    private static final Thread SHUTDOWN_HOOK = new Thread () {
        // Registered by initialise and removed by release, so the hook only runs if the system is
        // still up at JVM exit.
        public void run () {
            release ();
        }
    };

    /*
     * Configuration Management
     */

    private static void releaseConfig () {
        DMProperties.release ();
    }

    /*
     * Pool Management
     */

    private static void releaseConverterPool () {
        ConverterPool.release ();
    }

    /*
     * Worker Management
     */

    private static void releasePopulatorWorkers () {
        PopulatorFactory.release ();
    }

    private static void releaseConverterWorkers () {
        ConverterFactory.release ();
    }

    /*
     * TemplateStore Management
     */

    private static void releaseTemplateStore () {
        TemplateStoreFactory.release ();
    }

    /*
     * License Management
     */

    /**
     * This method loads the features definition, checks it's good, and
     *  checks the configured converter count against it.
     *
     * @param logDetails flag passed to the feature set to log its details
     * @return the maximum number of converters permitted by the license
     * @throws InvalidLicenseException if we can't find a license, if it's not
     *         good, or if the configuration fails
     *         testing.
     */
    private static int validateFeatureStatus (boolean logDetails)
            throws InvalidLicenseException {
        // Stays 0 unless a feature set is loaded. A limit of 0 or less means no converter limit is
        // enforced.
        int maxConverters = 0;

        AbstractFeatureSet featureSet = null;
        boolean featuresLoaded = false;
        // grab a set of features or fail.
        Class featureClass = null;

        // load features
        if (featureClass == null) {
            try {
                featureClass = Class.forName (FEATURES_CLASS_EVAL);
            } catch (ClassNotFoundException e) {
                releaseSafe ();
                throw new InvalidLicenseException (
                        "No valid license available: no features definition found.");
            }
        }

        if (featureClass != null) {
            // make sure we have our License
            try {
                // getResourceAsStream gives null when the key file is not on the classpath. That
                // null is passed to setProps as it is.
                InputStream in = SystemManager.class.getClassLoader ()
                        .getResourceAsStream (KEY_FILE);
                if (in == null) {
                    // If it is loading from properties then say so, might be why
                    // you don't have a licence:)
                    log.debug ("Using properties for key.");
                }
                KeyedFeatureSet.setProps (in);
            } catch (IOException e) {
                throw new InvalidLicenseException (
                        "An error occurred loading the license from "
                                + KEY_FILE, e);
            }

            try {
                // The feature set is built through reflection, so its constructor signature must
                // stay (Boolean).
                Constructor c = featureClass
                        .getConstructor (new Class[] { Boolean.class });
                featureSet = (AbstractFeatureSet) c
                        .newInstance (new Object[] { logDetails ? Boolean.TRUE
                                : Boolean.FALSE });

                // Check to see what level of throtelling we have to use...
                throttleLevel = featureSet.getThrottleLevel ();

                // You can only use this product if it is not expired.
                if (featureSet.isExpired ()) {
                    // Every failure path calls releaseSafe before throwing, so config and, on the
                    // second pass, the converter pool are torn down again.
                    releaseSafe ();
                    throw new InvalidLicenseException (
                            "No valid license available.");
                }

                // now validate that the system is upto spec
                maxConverters = featureSet.getMaxConverters ();

                // For example, a limit of 2 with 3 converters configured stops start-up, while a
                // limit of 0 accepts any count.
                if (maxConverters > 0
                        && maxConverters < getConfiguredConverterCount ()) {
                    releaseSafe ();
                    throw new InvalidLicenseException (
                            "No valid license available: "
                                    + "Your Lanrarix license does not permit you to configure as "
                                    + "many converters as you have (max is "
                                    + maxConverters
                                    + ").  Lanrarix will not start until the "
                                    + "license conditions are met.");
                }

                // Checked after the converter limit, so a license failing both reports the
                // converter limit.
                if (!featureSet.compatibleWithBuild ()) {
                    releaseSafe ();
                    throw new InvalidLicenseException (
                            "No valid license available: Your Lanrarix license does not permit you run this version of Lanrarix");
                }
                featuresLoaded = true;
            } catch (InstantiationException e) {
                releaseSafe ();
                throw new InvalidLicenseException (
                        "No valid license available: "
                                + "Unable to load the feature set", e);
            } catch (IllegalAccessException e) {
                releaseSafe ();
                throw new InvalidLicenseException (
                        "No valid license available: "
                                + "Unable to load the feature set", e);
            } catch (Exception e) {
                // Catches the remaining reflection failures, such as a missing constructor or one
                // that throws. The cause class name goes into the message.
                releaseSafe ();
                throw new InvalidLicenseException (
                        "Unable to process the license:"
                                + e.getClass ().getName () + ":"
                                + e.getMessage (), e);
            }
        }
        // don't start regardless
        if (!featuresLoaded) {
            // Guard so that no path returns a converter limit without a loaded and validated
            // feature set.
            releaseSafe ();
            throw new InvalidLicenseException (
                    "No valid license available.");
        }

        return maxConverters;
    }

    /**
     * Calls release and swallows any unchecked errors
     */
    private static void releaseSafe () throws InvalidLicenseException {
        // Teardown errors are only logged, so the license exception the caller throws next is the
        // one that reaches the user.
        try {
            release ();
        } catch (RuntimeException re) {
            log.warn ("An error occurred while shutting down.", re);
        }
    }

    private static int getConfiguredConverterCount () {
        // On the first validation pass this is read before ConverterPool.initialise has run.
        return ConverterPool.getConverterCount ();
    }

    /** @return the version number of Lanrarix
     *
     */
    public static String getVersion () {
        return Version.getVersion ();
    }

}
