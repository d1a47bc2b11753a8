/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.lanrarix.service.user;

public class ActivationFailedException extends Exception {

	public ActivationFailedException(String msg) {
		super(msg);
	}

	public ActivationFailedException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
