package com.lanrarix.util;

/**
 * Thrown at start-up when no valid license is available.
 */
public class InvalidLicenseException extends StartupException {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(String message) {
		super(message);
	}

	public InvalidLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
