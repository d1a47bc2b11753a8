/*
 * Carries a message and an optional cause; as a RuntimeException it needs no throws clause, and
 * InvalidLicenseException narrows it to licence refusals.
 */
package com.lanrarix.util;

/**
 * Thrown when Lanrarix cannot start. Unchecked.
 */
public class StartupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StartupException(String message) {
		super(message);
	}

	public StartupException(String message, Throwable cause) {
		super(message, cause);
	}
}
