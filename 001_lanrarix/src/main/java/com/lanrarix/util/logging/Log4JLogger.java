package com.lanrarix.util.logging;

import com.lanrarix.util.reflection.MethodReflectionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Category;
import org.apache.log4j.helpers.NullEnumeration;

/**
 * Adapter onto Log4J. Every method does nothing, or returns false, when the delegate is null.
 */
public class Log4JLogger implements Logger {

	private final org.apache.log4j.Logger delegate;

	private static MethodReflectionHelper METHOD_REFLECTION_HELPER = new MethodReflectionHelper();

	/**
	 * Evaluated once at construction. Changing the Log4J level afterwards does not change whether
	 * trace calls are passed on or dropped.
	 */
	private final boolean isTraceEnabled;

	protected Log4JLogger(String name) {
		delegate = org.apache.log4j.Logger.getLogger(name);
		// Must follow the delegate assignment, because evalTraceEnabled reads the delegate.
		isTraceEnabled = evalTraceEnabled();
	}

	protected Log4JLogger(Class clazz) {
		delegate = org.apache.log4j.Logger.getLogger(clazz);
		isTraceEnabled = evalTraceEnabled();
	}

	/*
	 * The trace methods are called reflectively so that Log4J versions
	 * without trace support can still be used.
	 */

	/**
	 * Log a message object with the <code>TRACE</code> level, if this logger
	 * is <code>TRACE</code> enabled.
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void trace(Object object) {
		if (isTraceEnabled()) {
			if (delegate == null) {
				return;
			}
			try {
				// Looked up on every call. When the method is absent, the call is silently
				// dropped.
				Method traceMethod = delegate.getClass().getMethod("trace",
					new Class[] { Object.class });
				traceMethod.invoke(delegate, new Object[] { object });
			} catch (NoSuchMethodException nsme) {
				// trace not available in this Log4J version
			} catch (IllegalAccessException iae) {
				// Reflection failures are reported through this logger at error level, which
				// always goes straight to the delegate.
				error("Unexpected error when calling trace()", iae);
			} catch (InvocationTargetException ite) {
				error("Unexpected error when calling trace()", ite);
			}
		}
	}

	/**
	 * Log a message object with the <code>TRACE</code> level including the stack
	 * trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #trace(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void trace(Object object, Throwable throwable) {
		if (isTraceEnabled()) {
			if (delegate == null) {
				return;
			}
			try {
				Method traceMethod = delegate.getClass().getMethod(
						"trace",
						new Class[] { Object.class, Throwable.class });
				traceMethod.invoke(delegate, new Object[] { object, throwable });
			} catch (NoSuchMethodException nsme) {
				// trace not available in this Log4J version
			} catch (IllegalAccessException iae) {
				error("Unexpected error when calling trace()", iae);
			} catch (InvocationTargetException ite) {
				error("Unexpected error when calling trace()", ite);
			}
		}
	}

	/**
	 * Check whether this logger is enabled for the <code>TRACE</code> Level,
	 * as determined when this logger was created.
	 * 
	 * @return boolean - <code>true</code> if this logger is enabled for
	 *         <code>TRACE</code> Levels, otherwise <code>false</code>.
	 */
	public boolean isTraceEnabled() {
		return isTraceEnabled;
	}

	private boolean evalTraceEnabled() {
		if (delegate == null) {
			return false;
		}
		try {
			// A null result is treated as trace being unavailable.
			Method traceMethod = METHOD_REFLECTION_HELPER.getMethod(
					"isTraceEnabled", delegate.getClass());
			if (traceMethod == null) {
				return false;
			}
			// invoke returns the boolean result boxed, hence the cast to Boolean.
			return ((Boolean) traceMethod.invoke(delegate, new Object[] {}))
					.booleanValue();
		} catch (IllegalAccessException iae) {
			// This can run during construction; the delegate is already assigned, so the error is
			// still logged.
			error("Unexpected error when calling isTraceEnabled()", iae);
			return false;
		} catch (InvocationTargetException ite) {
			error("Unexpected error when calling isTraceEnabled()", ite);
			return false;
		}
	}

	/**
	 * Log a message object with the <code>DEBUG</code> level.
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void debug(Object object) {
		if (delegate == null) {
			return;
		}
		delegate.debug(object);
	}

	/**
	 * Log a message object with the <code>DEBUG</code> level including the stack
	 * trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #debug(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void debug(Object object, Throwable throwable) {
		if (delegate == null) {
			return;
		}
		delegate.debug(object, throwable);
	}

	/**
	 * Check whether this logger is enabled for the <code>DEBUG</code> Level.
	 * 
	 * @return boolean - <code>true</code> if this logger is enabled for
	 *         <code>DEBUG</code> Levels, otherwise <code>false</code>.
	 */
	public boolean isDebugEnabled() {
		if (delegate == null) {
			return false;
		}
		return delegate.isDebugEnabled();
	}

	/**
	 * Log a message object with the <code>INFO</code> level.
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void info(Object object) {
		if (delegate == null) {
			return;
		}
		delegate.info(object);
	}

	/**
	 * Log a message object with the <code>INFO</code> level including the stack
	 * trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #info(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void info(Object object, Throwable throwable) {
		if (delegate == null) {
			return;
		}
		delegate.info(object, throwable);
	}

	/**
	 * Check whether this logger is enabled for the <code>INFO</code> Level.
	 * 
	 * @return boolean - <code>true</code> if this logger is enabled for
	 *         <code>INFO</code> Levels, otherwise <code>false</code>.
	 */
	public boolean isInfoEnabled() {
		if (delegate == null) {
			return false;
		}
		return delegate.isInfoEnabled();
	}

	/**
	 * Log a message object with the <code>WARN</code> Level.
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void warn(Object object) {
		if (delegate == null) {
			return;
		}
		delegate.warn(object);
	}

	/**
	 * Log a message object with the <code>WARN</code> level including the stack
	 * trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #warn(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void warn(Object object, Throwable throwable) {
		if (delegate == null) {
			return;
		}
		delegate.warn(object, throwable);
	}

	/**
	 * Log a message object with the <code>ERROR</code> level.
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void error(Object object) {
		if (delegate == null) {
			return;
		}
		delegate.error(object);
	}

	/**
	 * Log a message object with the <code>ERROR</code> level including the stack
	 * trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #error(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the exception to log, including its stack trace.
	 */
	public void error(Object object, Throwable throwable) {
		if (delegate == null) {
			return;
		}
		delegate.error(object, throwable);
	}

	/**
	 * Log a message object with the <code>FATAL</code> level.
	 * 
	 * @param object
	 *            the message object to log.
	 */
	public void fatal(Object object) {
		if (delegate == null) {
			return;
		}
		delegate.fatal(object);
	}

	/**
	 * Log a message object with the <code>FATAL</code> level including the stack
	 * trace of the {@link Throwable} passed as parameter.
	 * 
	 * @see #fatal(Object)
	 * 
	 * @param object
	 *            the message object to log.
	 * @param throwable
	 *            the throwable to log, including its stack trace.
	 */
	public void fatal(Object object, Throwable throwable) {
		if (delegate == null) {
			return;
		}
		delegate.fatal(object, throwable);
	}

	org.apache.log4j.Logger getDelegate() {
		return delegate;
	}

	/**
	 * Walks up from this logger through its ancestors and returns true at the first level holding
	 * any appender. Log4J reports a level with no appenders as a NullEnumeration.
	 */
	boolean hasAppenders() {
		if (this.delegate == null) {
			return false;
		}
		Category category = this.delegate;
		while (category != null) {
			Object obj = category.getAllAppenders();
			if (!(obj instanceof NullEnumeration)) {
				return true;
			}
			category = category.getParent();
		}
		return false;
	}
}
