/*
 * Checked exception for web hook failures, carrying a message and optionally an underlying cause.
 */
package com.lanrarix.service.webhook;

public class WebHookException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebHookException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebHookException(String message) {
		super(message);
	}
}
