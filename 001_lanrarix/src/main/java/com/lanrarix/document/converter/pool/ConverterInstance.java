/*
 * Wraps one document converter and forwards conversion, shutdown, repair, timing and health-check
 * calls to it. initialize builds that delegate through DocumentFormatConverterFactory from the
 * pool properties. Without a host and port, it launches a local executable found under the
 * configured office location; otherwise it connects to the host and port, with SSL if configured.
 * A failed attempt is logged and recorded in failedToConnect and failureThrowable instead of being
 * thrown. Callers must call initialize, or repair, before convert, which fails while there is no
 * delegate.
 */
package com.lanrarix.document.converter.pool;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.DocumentFormatConverterFactory;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.ModuleTiming;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * A conversion instance contains a single Converter object and delegates to it.
 */
class ConverterInstance implements DocumentFormatConverter {

    private static final Logger LOG = LogManager.getLogger(ConverterInstance.class);

    private static final String OFFICE_EXE_PROPERTY_NAME = "lanrarix.openoffice.location";
    private static final String USE_CUSTOM_LOADER_PROPERTY = "lanrarix.openoffice.useCustomLoader";
    /**
     * Read per instance when the object is constructed; a null value only matters on the
     * path-based route, where initialize rejects it.
     */
    private final String OFFICE_EXE_LOCATION = DMProperties.getString(OFFICE_EXE_PROPERTY_NAME);
    /**
     * Used only in the error hints, which suggest flipping the property to the opposite of this
     * value.
     */
    private final boolean USE_CUSTOM_LOADER = DocumentFormatConverterFactory.USE_CUSTOM_LOADER;

    private ConverterPoolProperties properties;
    private DocumentFormatConverter realConverter;
    /**
     * True only after initialize has created a delegate without an exception; each initialize call
     * resets it to false first.
     */
    private boolean available;

    /**
     * Failure state from the latest initialize call, readable through the getters so a pool can
     * decide what to do with this instance.
     */
    private boolean failedToConnect;
    private Throwable failureThrowable;

    private ConverterPoolGroup poolGroup;

    /**
     * Supplied by the creator; passed on to the factory only together with
     * firstLaunchThisConverter on the path-based route.
     */
    private boolean firstConverterLaunched;

    /**
     * Cleared after the first successful path-based creation, so later re-initialisations of this
     * instance never pass true to the factory.
     */
    private boolean firstLaunchThisConverter = true;

    public ConverterInstance(ConverterPoolProperties properties, boolean firstConverterLaunched) {
        this.properties = properties;
        this.firstConverterLaunched = firstConverterLaunched;
    }

    /**
     * Safe to call again to rebuild the delegate; repair does so when there is no delegate. It
     * never throws for creation failures, so check isAvailable or isFailedToConnect afterwards.
     */
    public void initialize() {
        // Kept so that a run of failed attempts logs connection and general errors only on the
        // first failure, not on every retry.
        boolean previouslyFailed = failedToConnect;
        failedToConnect = false;
        failureThrowable = null;
        available = false;
        Integer port = null;
        String host = null;
        SSLClientSocketSettings sslSettings = null;
        String path = null;
        boolean usePath = false;
        try {
            port = properties.getPort();
            host = properties.getHostname();
            // SSL settings marked non-secure are treated as plain connections, so sslSettings
            // stays null for them.
            if (properties.getSslSettings() != null && !properties.getSslSettings().isNonSecure()) {
                sslSettings = properties.getSslSettings();
            }
            path = properties.getPath();
            // Either missing value switches to launching a local executable; the host and port are
            // then ignored.
            usePath = (host == null || port == null);
            if (usePath) {
                // This is only valid if the Open Office instance will reside on THIS machine
                // (cannot guarantee that path will correspond correctly on a remote machine)
                if (OFFICE_EXE_LOCATION == null) {
                    throw new IllegalStateException("Location of Open Office is not set.  Make sure the property " + OFFICE_EXE_PROPERTY_NAME
                            + " is set correctly.");
                }
                // Each search-path entry is tried in order under the office location; e.g.
                // location /opt/office, entries program;bin and path soffice try
                // /opt/office/program/soffice, then /opt/office/bin/soffice.
                String[] binPaths = DMProperties.getStringArray("lanrarix.openoffice.location.binary.searchpath", ";");
                File launchFile = null;
                for (int i = 0; i < binPaths.length; i++) {
                    launchFile = new File(OFFICE_EXE_LOCATION + "/" + binPaths[i] + "/" + path);
                    if (launchFile.canRead()) {
                        break;
                    }
                }

                // After the loop launchFile holds the last candidate tried when none was readable,
                // so canRead is checked again; it is null only when the search path has no
                // entries.
                if (launchFile == null || !launchFile.canRead()) {
                    throw new IllegalArgumentException("Could not find the executable \"" + path + "\" in the searchpath \""
                            + DMProperties.getString("lanrarix.openoffice.location.binary.searchpath") + "\" under \""
                            + OFFICE_EXE_LOCATION + "\"");
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Executable:" + launchFile.getPath());
                }
                // The flag passed is true only when this instance was created as the first
                // converter and has not yet created a path-based delegate.
                realConverter = DocumentFormatConverterFactory.getConverter(properties.getOfficeConverterClass(), launchFile, firstLaunchThisConverter
                        && firstConverterLaunched);
                // Reached only if the factory returned, so a failed first launch keeps the flag
                // true for the next attempt.
                firstLaunchThisConverter = false;
                LOG.debug("Converter created:" + properties.getOfficeConverterClass() + " using path:" + launchFile.getPath());
            } else {
                realConverter = DocumentFormatConverterFactory.getConverter(properties.getOfficeConverterClass(), host, port, sslSettings);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Converter created:" + properties.getOfficeConverterClass() +
                            " using host:port:sslProtocl = " + properties.getHostname() + ":" + properties.getPort() + ":" + properties.getSslSettings());
                }
            }
            // Any exception above skips this, leaving available false.
            available = true;
        } catch (ClassNotFoundException e) {
            // Always logged, whether or not the previous attempt failed.
            LOG.error("Converter class not specified or not valid \"" + properties.getOfficeConverterClass()
                    + "\".  Make sure your convert pool configuration corrctly specifies the converter class");
            failedToConnect = true;
            failureThrowable = e;
        } catch (Exception e) {
            // Timeouts and refused connections are expected while a converter is starting, so they
            // are only warned about, with the stack trace attached only when the outer exception
            // has no message.
            if (e.getCause() instanceof SocketTimeoutException || e.getCause() instanceof ConnectException) {
                if (!previouslyFailed) {
                    if (usePath) {
                        LOG.warn("Unable to instantiate class:" + properties.getOfficeConverterClass() + ":" + e.getCause().getMessage() + " using path "
                                + path + " and ClassLoader " + this.getClass().getClassLoader(), e.getMessage() == null ? e : null);
                    } else {
                        LOG.warn("Unable to instantiate class:" + properties.getOfficeConverterClass() + ":" + e.getCause().getMessage()
                                + " connecting to " + host + ":" + port + ":" + sslSettings,
                                e.getMessage() == null ? e : null);
                    }
                }
            } else if (!previouslyFailed) {
                // Uses the cause's message when there is one; the missing-location and
                // missing-executable exceptions thrown above have no cause, so their own message
                // is used.
                String exceptionMessage = ExceptionUtils.getUnqualifiedExceptionClassName(e) +
                        ":" + ((e.getCause() != null) ? e.getCause().getMessage() : e.getMessage());
                if (usePath) {
                    LOG.error(exceptionMessage +
                                    " using path " + path
                                    + " and ClassLoader " + this.getClass().getClassLoader()
                                    + " check other reported errors (above), check your converterPoolConfig.xml file and"
                                    + " consider setting \"" + USE_CUSTOM_LOADER_PROPERTY + "=" + !USE_CUSTOM_LOADER + "\" in your lanrarix.properties file."
                                    + " Consider also setting \"" + "lanrarix.openoffice.libraries.loadIntoSystemCL" + "=true\" in your lanrarix.properties file"
                                    + " but make sure \"" + USE_CUSTOM_LOADER_PROPERTY + "=false\" if you do so."
                            , e.getMessage() == null ? e : null); // Only log the exception details if there is no message
                } else {
                    // In the remote case the full exception is always attached.
                    LOG.error(exceptionMessage + " connecting to " + host + ":" + port + ":" + sslSettings, e);
                }

            }
            // Set whether or not anything was logged, so callers see every failure.
            failedToConnect = true;
            failureThrowable = e;
        } catch (LinkageError e) {
            // Linkage errors such as class-loading conflicts are not Exceptions, so they need
            // their own catch; they are always logged with configuration hints.
            failedToConnect = true;
            failureThrowable = e;
            LOG.error("Unable to instantiate class:" + properties.getOfficeConverterClass()
                            + " check other reported errors (above), check your converterPoolConfig.xml file and"
                            + " consider setting \"" + USE_CUSTOM_LOADER_PROPERTY + "=" + !USE_CUSTOM_LOADER + "\" in your lanrarix.properties file."
                            + " Consider also setting \"" + "lanrarix.openoffice.libraries.loadIntoSystemCL" + "=true\" in your lanrarix.properties file"
                            + " but make sure \"" + USE_CUSTOM_LOADER_PROPERTY + "=false\" if you do so."
                    , e);
        }
    }

    @Override
    public BasicDocument convert(PopulatedFilesCollection documents, ConversionInstruction instruction) throws ConversionException {
        // No delegate means initialize has not succeeded yet or shutdown has already run.
        if (realConverter == null) {
            throw new ConversionException("this converter is not ready!" + properties);
        }
        try {
            return realConverter.convert(documents, instruction);
        } catch (ConversionException ce) {
            throw ce;
        }
    }

    @Override
    public void shutdown() {
        // A runtime failure while shutting down is only logged, and the delegate is dropped either
        // way so later calls treat this instance as not ready.
        if (realConverter != null) {
            try {
                realConverter.shutdown();
            } catch (RuntimeException re) {
                LOG.warn("Error shutting down converter", re);
            }
            this.realConverter = null;
        }
    }

    ConverterPoolProperties getProperties() {
        return properties;
    }

    public void dump() {
    }

    public boolean isFailedToConnect() {
        return this.failedToConnect;
    }

    public Throwable getFailureThrowable() {
        return this.failureThrowable;
    }

    public boolean isAvailable() {
        return available;
    }

    public ConverterPoolGroup getPoolGroup() {
        return poolGroup;
    }

    public void setPoolGroup(ConverterPoolGroup poolGroup) {
        this.poolGroup = poolGroup;
    }

    @Override
    public void setModuleTiming(ModuleTiming moduleTiming) {
        // The timing is not stored, so a delegate created later by initialize will not receive it.
        if (realConverter != null) {
            realConverter.setModuleTiming(moduleTiming);
        }
    }

    @Override
    public boolean repair() {
        // Without a delegate this rebuilds one but still returns false, even when initialize
        // succeeds; callers check isAvailable to learn the outcome.
        if (realConverter == null) {
            initialize();
            return false;
        } else {
            return realConverter.repair();
        }
    }

    @Override
    public boolean isLocal() {
        // Reports false when there is no delegate.
        return realConverter != null && realConverter.isLocal() ? true : false;
    }

    @Override
    public String getDescription() {
        // Null until a delegate exists.
        return realConverter == null ? null : realConverter.getDescription();
    }

    @Override
    public void kickTheTyres() throws ConversionException {
        // Does nothing when there is no delegate, so no ConversionException is thrown in that
        // case.
        if (realConverter != null) {
            realConverter.kickTheTyres();
        }
    }
}
