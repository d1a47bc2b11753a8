package com.lanrarix.web.service.init;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Escapsulation of the ServiceProperties context that is resolved
 * as follows
 *
 * services.properties (from the classpath - optional)
 *
 * then
 *
 * the environment properties provider (optional)
 *
 * then
 *
 * any extra properties given to initOffline.
 *
 */
public class ServiceProperties {

    private static final Logger log = LogManager
            .getLogger(ServiceProperties.class);

    private static final String SERVICE_PROPS_FILE = "services.properties";
    private static final String DEFAULT_DATE_FORMAT = "dd-MM-yyyy";

    /**
     * Readers use this reference without taking the class lock. The map is always built in full
     * before it is assigned and is never changed afterwards, so a reader sees either the old map
     * or the new one.
     */
    private static volatile Map<String, String> PROPERTIES = new HashMap<String, String>();

    /**
     * This is set true only by installProperties and reset to false only by shutdown. While it is
     * true, further init and initOffline calls do not reload anything.
     */
    private static volatile boolean initialised = false;

    private static ServicePropertiesProvider envPropertiesProvider = null;
    private static String[][] extraProperties = null;

    /**
     * Initialise from the environment properties source. This will initialise
     * properties from file first (non fatally), then from the provider (fatally).
     *
     * <p/>If the provider fails then a SQLException is thrown.  The operator should
     * either resolve the missing source or initialise using initOffline.
     *
     * @param envPropProvider a provider of application environment properties
     *
     * @throws java.sql.SQLException if the provider cannot load its properties
     */
    public synchronized static void init(ServicePropertiesProvider envPropProvider)
            throws SQLException {
        // If properties are already loaded, the provider is only recorded here. It is first used
        // on the next refresh, or after shutdown and a new init.
        ServiceProperties.envPropertiesProvider = envPropProvider;
        // This drops any pairs given to an earlier initOffline, so they do not carry into a map
        // built from a provider.
        extraProperties = null;
        initFromSettings();
    }

    /**
     * Signal the desire to initialise without a full application environment.
     * This may be a service started as part of another app, or a simple test
     * case running in isolation.  We record the fact that we don't need to
     * supply environment properties but allow forcing initial properties
     * if needed.
     */
    public static synchronized void initOffline() {
        initOffline(null);
    }

    /**
     * Initialise without a full application environment,
     * but provide key/value pairs to set initial config.
     *
     * @param props key/value properties to add in
     */
    public static synchronized void initOffline(final String[][] props) {
        // Any provider recorded by an earlier init is still applied when the properties are
        // composed. A provider failure is logged here rather than thrown.
        extraProperties = props;
        try {
            initFromSettings();
        } catch (SQLException e) {
            log.fatal("Unable to load Services properties", e);
        }

    }

    /**
     * Load the properties. Allow this to be called from any of the init
     * methods, but guard against re-entry.
     *
     * @throws SQLException
     */
    private static synchronized void initFromSettings() throws SQLException {
        // This is the re-entry guard. Once properties are installed, a reload only happens through
        // refresh, or after shutdown.
        if (!initialised) {
            Map<String, String> newProps = composeProperties();
            installProperties(newProps);
        }
    }

    private static synchronized void installProperties(final Map<String, String> newProps) throws SQLException {

        // The map is swapped in before the flag is set. Both happen under the class lock, so
        // isInitialised never reports true with the old map.
        PROPERTIES = newProps;
        initialised = true;
    }

    /**
     * Later sources win: file, then provider, then extra pairs. For example, a=1 in the file, a=2
     * from the provider and a=3 as an extra pair gives a=3.
     */
    private static Map<String, String> composeProperties() throws SQLException {
        // grab all the properties from the file
        Map<String, String> newProps = loadPropsFromFile();

        // load environment properties from the provider, copy
        // through so that they take precedence
        if (envPropertiesProvider != null) {
            // A SQLException here leaves the method before anything is installed, so the
            // previously installed properties stay in effect.
            Map<String, String> envOverride = envPropertiesProvider.loadProperties();
            for (Map.Entry<String, String> entry : envOverride.entrySet()) {
                newProps.put(cleanProp(entry.getKey()), cleanProp(entry.getValue()));
            }
        }

        // add in any extra properties making these win like the environment props
        if (extraProperties != null) {
            // Each pair must have at least two elements and only the first two are used. Unlike
            // file and provider entries, these are not trimmed.
            for (String[] kv : extraProperties) {
                newProps.put(kv[0], kv[1]);
            }
        }

        return newProps;
    }


    /**
     * Clear all the cached settings.
     */
    public static synchronized void shutdown() {
        // After this call, every checked getter throws IllegalStateException until init,
        // initOffline or refresh installs a map again.
        if (initialised) {
            PROPERTIES = new HashMap<String, String>();
            initialised = false;
        }
    }

    /**
     * Force a refresh of all service attributes
     *
     * @throws SQLException
     */
    public static synchronized void refresh() throws SQLException {
        // This ignores the initialised flag and always rebuilds from all three sources. It
        // therefore also re-initialises after shutdown.
        Map<String, String> params = composeProperties();
        installProperties(params);
    }

    /**
     * @param userPaymentPlanIds not used
     *
     * @see ServiceProperties#refresh
     */
    public static synchronized void refresh(final List<Long> userPaymentPlanIds) throws SQLException {
        refresh();
    }


    public static synchronized boolean isInitialised() {
        return initialised;
    }

    /**
     * @param key
     *
     * @return true if there is a service properties for the given key
     */
    public static boolean hasKey(String key) {
        checkInitialized();
        return PROPERTIES.containsKey(key);
    }

    /**
     * @param key
     *
     * @return the mapped value from the properties, or null if none is found
     */
    public static String getString(String key) {
        checkInitialized();
        return PROPERTIES.get(key);
    }


    /**
     * @param key
     *
     * @return the mapped value from the properties, or defaultValue if it doesn't exist
     */
    public static String getString(String key, String defaultValue) {
        checkInitialized();
        String val = PROPERTIES.get(key);
        if (val == null) {
            val = defaultValue;
        }

        return val;
    }


    /**
     * @param key
     *
     * @return the long value from the properties
     */
    public static long getLong(String key) {
        checkInitialized();
        // A missing key reaches Long.valueOf as null. A missing key or a non-numeric value throws
        // NumberFormatException; it is not defaulted.
        return Long.valueOf(PROPERTIES.get(key));
    }

    /**
     * @param key
     *
     * @return the long value from the properties, or defaultValue if not present
     */
    public static long getLong(String key, long defaultValue) {
        checkInitialized();
        long result = defaultValue;
        String val = PROPERTIES.get(key);
        if (val != null) {
            try {
                // Long.valueOf does not trim. File and provider values are already trimmed, but
                // extra pairs passed with spaces fall back to the default.
                result = Long.valueOf(val);
            } catch (NumberFormatException e) {
                log.warn("Found non-long value for key:[" + key + "] value=[" + val + "].  Defaulting to:" + defaultValue);
            }
        }

        return result;
    }

    /**
     * @param key
     *
     * @return the int value from the properties
     */
    public static int getInt(String key) {
        checkInitialized();
        // A missing or non-numeric value throws NumberFormatException, as in getLong(key).
        return Integer.valueOf(PROPERTIES.get(key));
    }


    /**
     * @param key
     *
     * @return the int value from the properties, or defaultValue if non existant
     */
    public static int getInt(String key, int defaultValue) {
        checkInitialized();
        int result = defaultValue;
        String val = PROPERTIES.get(key);
        if (val != null) {
            try {
                result = Integer.valueOf(val);
            } catch (NumberFormatException e) {
                log.warn("Found non int value for key:[" + key + "] value=[" + val + "].  Defaulting to:" + defaultValue);
            }
        }

        return result;
    }

    /**
     * @param key
     *
     * @return a date parsed from the value in 'dd-MM-yyyy' format
     */
    public static Date getDate(String key) {
        return getDate(key, DEFAULT_DATE_FORMAT);
    }


    /**
     * @param key
     *
     * @return a date parsed from the value in the given format
     */
    public static Date getDate(String key, String dateFormat) {
        Date result = null;
        String val = PROPERTIES.get(key);

        if (val != null) {
            // A new SimpleDateFormat is made per call because instances are not thread-safe. It is
            // lenient, so "32-01-2020" parses as 1 February. Trailing text after a matched date is
            // ignored. A parse failure returns null.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            try {
                result = sdf.parse(val);
            } catch (ParseException e) {
                log.warn("Found non int value for key:[" + key + "]");
            }
        }

        return result;
    }

    /**
     * @param key
     *
     * @return boolean for the given key, or false if undefined
     */
    public static boolean getBoolean(String key) {
        checkInitialized();
        return getBoolean(key, false);
    }

    /**
     * @param key
     * @param defaultValue
     *
     * @return boolean for the given key, or defaultValue if undefined
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        checkInitialized();


        String val = PROPERTIES.get(key);

        boolean result = defaultValue;
        if (val != null) {
            // Only "true" and "false", in any case, are recognised. Values such as "yes" or "1"
            // log a warning and give the default.
            if ("true".equalsIgnoreCase(val)) {
                result = true;
            } else if ("false".equalsIgnoreCase(val)) {
                result = false;
            } else {
                log.warn("getBoolean() found a non-boolean for key: [" + key + "].  Defaulting to " + defaultValue);
            }
        }

        return result;
    }

    /**
     * @param key
     * @param delim splitting delimiter
     *
     * @return a string array from the key split on the given delimiter
     */
    public static String[] getStringSplit(String key, String delim) {
        String[] result = null;
        String val = getString(key);
        if (val != null) {
            // The delimiter is a regular expression, so "." or "|" must be escaped. Trailing empty
            // fields are dropped: "a,b,," gives [a, b].
            result = val.split(delim);
        }
        return result;
    }

    /**
     * @param key
     * @param defaultValue
     * @param delim        splitting delimiter
     *
     * @return a string array from the key split on the given delimiter, or from the default value
     *         split on the delimiter if missing
     */
    public static String[] getStringSplit(String key, String defaultValue, String delim) {
        String[] result = null;
        String val = getString(key, defaultValue);
        if (val != null) {
            // be kind and choose a good default
            result = val.split(delim == null ? "," : delim);
        }
        return result;
    }


    private static Map<String, String> loadPropsFromFile() {
        Map<String, String> result = new HashMap<String, String>();

        try {
            // The file is looked up on the classpath. If it is absent, the file contributes an
            // empty map and this is not treated as an error.
            URL propsUrl = ServiceProperties.class.getClassLoader().getResource(SERVICE_PROPS_FILE);
            if (propsUrl != null) {
                // Note this may not be a file, but an inner jar
                log.info("services.properties:" + propsUrl.getFile() + " exists?" + new File(propsUrl.getFile()).exists());
                InputStream in = propsUrl.openStream();
                try {
                    Properties p = new Properties();
                    p.load(in);
                    for (Map.Entry<Object, Object> entry : p.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        key = cleanProp(key);
                        value = cleanProp(value);
                        result.put(key, value);
                    }
                    log.info("Services properties loaded (" + result.size() + ")");
                } finally {
                    // The stream is closed in finally, so a load failure does not leave it open.
                    FileUtilities.close(in);
                }
            }
        } catch (Exception e) {
            // A load failure is logged and not thrown, so initialisation continues with the
            // provider and the extra pairs.
            log.fatal("Unable to load Services properties", e);
        }

        return result;
    }

    private static void checkInitialized() {
        if (!initialised) {
            // All getters except getDate fail fast before initialisation instead of returning
            // values from an empty map.
            throw new IllegalStateException("Must be initialised first");
        }
    }

    private static String cleanProp(String item) {
        // Null is passed through unchanged. Otherwise, leading and trailing whitespace is removed
        // from keys and values.
        if (item != null) {
            item = item.trim();
        }
        return item;
    }

}
