package com.lanrarix.document.converter;

/**
 * An indication that the conversion system had no document conversion
 * process running (or was not able to start one) when one was needed.
 *
 */
public class NoConvertersRunningException extends Exception {

	public NoConvertersRunningException() {
		super();
	}

	public NoConvertersRunningException(String message) {
		super(message);
	}

	public NoConvertersRunningException(Throwable t) {
		super(t);
	}

	public NoConvertersRunningException(String message, Throwable t) {
		super(message, t);
	}
}
