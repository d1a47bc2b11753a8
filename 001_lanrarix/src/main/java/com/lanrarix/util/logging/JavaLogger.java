package com.lanrarix.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Adapter onto java.util.logging: trace maps to FINER, debug to FINE, warn to WARNING, and both
 * error and fatal to SEVERE. Every method does nothing, or returns false, when the delegate is
 * null.
 */
public class JavaLogger implements Logger {

	private final java.util.logging.Logger delegate;

	protected JavaLogger(String name) {
		delegate = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * Log a message object with the <code>FINER</code> level.
	 * 
	 * @see Level#FINER
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void trace(Object object) {
		log(Level.FINER, object);
	}

	/**
	 * Log a message object with the <code>FINER</code> level including the
	 * stack trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #trace(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void trace(Object object, Throwable throwable) {
		log(Level.FINER, object, throwable);
	}
	
	/**
	 * Check whether this logger is enabled for the <code>FINER</code> Level.
	 * 
	 * @return boolean <code>true</code> if this logger is enabled for
	 *         <code>FINER</code>, <code>false</code> otherwise.
	 */
	public boolean isTraceEnabled() {
	    if (delegate == null) {
	        return false;
	    }
	    return delegate.isLoggable(Level.FINER);
	}


	/**
	 * Log a message object with the <code>FINE</code> level.
	 * 
	 * @see Level#FINE
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void debug(Object object) {
		log(Level.FINE, object);
	}

	/**
	 * Log a message object with the <code>FINE</code> level including the
	 * stack trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #debug(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void debug(Object object, Throwable throwable) {
		log(Level.FINE, object, throwable);
	}

	/**
	 * Check whether this logger is enabled for the <code>FINE</code> Level.
	 * 
	 * @return boolean <code>true</code> if this logger is enabled for
	 *         <code>FINE</code>, <code>false</code> otherwise.
	 */
	public boolean isDebugEnabled() {
        if (delegate == null) {
            return false;
        }
		return delegate.isLoggable(Level.FINE);		
	}

	/**
	 * Log a message object with the <code>INFO</code> level.
	 * 
	 * @see Level#INFO
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void info(Object object) {
		log(Level.INFO, object);
	}

	/**
	 * Log a message object with the <code>INFO</code> level including the
	 * stack trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #info(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void info(Object object, Throwable throwable) {
		log(Level.INFO, object, throwable);
	}

	/**
	 * Check whether this logger is enabled for the <code>INFO</code> Level.
	 * 
	 * @return boolean <code>true</code> if this logger is enabled for
	 *         <code>INFO</code>, <code>false</code> otherwise.
	 */
	public boolean isInfoEnabled() {
        if (delegate == null) {
            return false;
        }
        return delegate.isLoggable(Level.INFO);
	}

	/**
	 * Log a message object with the <code>WARNING</code> level.
	 * 
	 * @see Level#WARNING
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void warn(Object object) {
		log(Level.WARNING, object);
	}

	/**
	 * Log a message object with the <code>WARNING</code> level including the
	 * stack trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #warn(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void warn(Object object, Throwable throwable) {
		log(Level.WARNING, object, throwable);
	}

	/**
	 * Log a message object with the <code>SEVERE</code> level.
	 * 
	 * @see Level#SEVERE
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void error(Object object) {
		log(Level.SEVERE, object);
	}

	/**
	 * Log a message object with the <code>SEVERE</code> level including the
	 * stack trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #error(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void error(Object object, Throwable throwable) {
		log(Level.SEVERE, object, throwable);
	}

	/**
	 * Log a message object with the <code>SEVERE</code> level.
	 * 
	 * @see Level#SEVERE
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void fatal(Object object) {
		log(Level.SEVERE, object);
	}

	/**
	 * Log a message object with the <code>SEVERE</code> level including the
	 * stack trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #fatal(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void fatal(Object object, Throwable throwable) {
		log(Level.SEVERE, object, throwable);
	}

    private void log(Level level, Object object) {
        if (delegate == null) {
            return;
        }
        // A null message is logged as an empty string. Building the LogRecord directly leaves the
        // level check to delegate.log.
        LogRecord record = new LogRecord(level, object == null ? "" : object.toString());
        // Set explicitly rather than left to caller inference, which would otherwise pick up this
        // wrapper; records therefore show the logger's name, normally the class it was created
        // for.
        record.setSourceClassName(delegate.getName());
        record.setLoggerName(delegate.getName());
        delegate.log(record);
    }

    private void log(Level level, Object object, Throwable throwable) {
        if (delegate == null) {
            return;
        }
        LogRecord record = new LogRecord(level, object == null ? "" : object.toString());
        record.setSourceClassName(delegate.getName());
        record.setLoggerName(delegate.getName());
        // Attaches the throwable so handlers can print its stack trace alongside the message.
        record.setThrown(throwable);
        delegate.log(record);
    }

}
