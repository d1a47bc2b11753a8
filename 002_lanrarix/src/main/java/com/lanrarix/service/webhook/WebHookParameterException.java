/*
 * Checked web hook exception; execute catches it when processing response parameter values fails
 * and reports a 500.
 */
package com.lanrarix.service.webhook;

public class WebHookParameterException extends WebHookException {

	private static final long serialVersionUID = 1L;

	public WebHookParameterException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebHookParameterException(String message) {
		super(message);
	}
}
