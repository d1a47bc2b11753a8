package com.lanrarix.util.logging;

/**
 * The logging interface used throughout Lanrarix. LogManager hands out an
 * implementation backed by Java logging (JavaLogger) or Log4J (Log4JLogger).
 */
public interface Logger {

	void trace(Object message);

	void trace(Object message, Throwable t);

	void debug(Object message);

	void debug(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void fatal(Object message);

	void fatal(Object message, Throwable t);

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();
}
