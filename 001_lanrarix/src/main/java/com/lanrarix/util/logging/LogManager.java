package com.lanrarix.util.logging;

import com.lanrarix.util.DMProperties;

import java.util.HashMap;

public class LogManager {

    /**
     * HAS_LOG4J reads these flags while it is initialised, so it must stay declared after them.
     */
    private static final boolean CHECK_LOG4J    = DMProperties.getBoolean("lanrarix.log.check.log4j");
    private static final boolean CHECK_APPENDERS    = DMProperties.getBoolean("lanrarix.log.check.appenders");
    private static final boolean SELF_MANAGED    = DMProperties.getBoolean("lanrarix.log.self.managed");
    private static final boolean HAS_LOG4J     = hasLog4J();
	/**
	 * Still null while HAS_LOG4J initialises, which is why hasLog4J builds its Log4JLogger
	 * directly rather than through getLogger.
	 */
	private static final HashMap LOGGER_MAP     = new HashMap();

    /**
	 * Retrieve a logger instance for the given class.
	 *
	 * <p>
	 * Using this said form helps identifying the class that produces the
	 * logging messages.
	 * </p>
	 *
	 * @param clazz The class producing the log message.
	 * @return A Log instance.
	 */
	public static Logger getLogger(Class clazz) {
    	Logger logger = null;
    	// When self-managed, one logger per class is cached; otherwise every call creates a new
    	// wrapper.
    	if (SELF_MANAGED) {
    		logger = getManagedLogger(clazz);
    	} else {
    		logger = getNewLogger(clazz);
    	}
    	return logger;
	}

    /**
	 * Create a new logger instance for the given class, using Log4J when it
	 * is available and Java logging otherwise.
	 *
	 * @param clazz The class producing the log message.
	 * @return A Log instance.
	 */
    private static Logger getNewLogger(Class clazz) {
        // Log4J is used only when checking is switched on and detection succeeded; in every other
        // case Java logging is used.
        if (CHECK_LOG4J && HAS_LOG4J) {
            return new Log4JLogger(clazz);
        }
        return new JavaLogger(clazz.getName());
    }

	/**
	 * Retrieve the cached logger instance for the given class, creating it
	 * on first use.
	 *
	 * @param clazz The class producing the log message.
	 * @return A Log instance.
	 */
	private static Logger getManagedLogger(Class clazz) {
        // Created and stored on the first request for a class; later requests get the stored
        // instance.
        Logger logger = (Logger)LOGGER_MAP.get(clazz);
        if (logger == null) {
            logger = getNewLogger(clazz);
            LOGGER_MAP.put(clazz, logger);
        }
		return logger;
	}

	/**
	 * True only when checking is on, Log4J is loadable, and, if appender checking is on, some
	 * appender exists. For example, with appender checking off, loading Log4J is enough.
	 */
	private static boolean hasLog4J() {
        boolean isInClassPath = false;
        boolean hasAppenders = false;
        try {
            if (CHECK_LOG4J) {
                try {
                    // Loaded by name first, so a missing library surfaces as a caught
                    // ClassNotFoundException or NoClassDefFoundError instead of escaping from the
                    // constructor below.
                    Class.forName("org.apache.log4j.Category");
                    Log4JLogger logger = new Log4JLogger(LogManager.class);
                    isInClassPath = true;
                    if (CHECK_APPENDERS) {
                        if (!logger.hasAppenders()) {
                            note("No Log4J appenders could be found.  " +
                                    "Using Java logging.");
                        } else {
                            hasAppenders = true;
                        }
                    }
                } catch (NoClassDefFoundError ncdfe) {
                    note("Log4J not found in class path.  Using Java logging.");
                } catch (ClassNotFoundException e) {
                    note("Log4J not found in class path.  Using Java logging.");
                }
            }
        } catch (RuntimeException e) {
            // Printed to System.err because no logger is available yet; catching the exception
            // here lets LogManager initialisation still finish, returning false.
            System.err.println("Unable to configure LogManager");
            e.printStackTrace();
        }
		return isInClassPath && (!CHECK_APPENDERS || hasAppenders);
	}
    
    /**
     * Logged at FINE through Java logging, so these notes stay hidden unless that level is
     * enabled.
     */
    private static void note(String message) {
    	java.util.logging.Logger javaLogger 
        	= java.util.logging.Logger.getLogger(LogManager.class.getName());
    	javaLogger.fine(message);    	
    }

}
