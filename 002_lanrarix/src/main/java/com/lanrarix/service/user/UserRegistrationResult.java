/*
 * Immutable outcome of a registration: a success flag, a failure message, the resulting user and a
 * client-error flag. All four are fixed in the constructor, and none is checked against the
 * others.
 */
package com.lanrarix.service.user;

/**
 * Result of user registration
 * <P>
 */
public class UserRegistrationResult {

	private final boolean succeeded;

	private final String failureMessage;

	private final User user;

	private final boolean clientError;

	public UserRegistrationResult(boolean succeeded, String failureMessage,
			User user, boolean clientError) {
		this.succeeded = succeeded;
		this.failureMessage = failureMessage;
		this.user = user;
		this.clientError = clientError;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public boolean isClientError() {
		return clientError;
	}

	public User getUser() {
		return user;
	}

}
