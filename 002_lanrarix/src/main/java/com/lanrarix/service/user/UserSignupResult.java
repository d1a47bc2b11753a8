package com.lanrarix.service.user;

import com.lanrarix.service.account.AccountCreationObjects;

/**
 * Result for the signup operation as it can succeed after creating a fully
 * initialised user and account that is waiting for registration, or it can fail
 * because some pre-existing user-account already exists.
 * <P>
 */
public class UserSignupResult {

	private final boolean succeeded;

	private final String failureMessage;

	private final boolean clientError;

	private final User newUser;

	private final AccountCreationObjects newAccount;

	/**
	 * Stored as given, so callers should check isSucceeded before using the user or account.
	 */
	public UserSignupResult(boolean succeeded, String failureMessage,
			boolean clientError, User newUser,
			AccountCreationObjects newAccount) {
		this.succeeded = succeeded;
		this.failureMessage = failureMessage;
		this.clientError = clientError;
		this.newUser = newUser;
		this.newAccount = newAccount;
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

	/**
	 * Returns the same user as getNewUser.
	 */
	public User getUser() {
		return newUser;
	}

	public User getNewUser() {
		return newUser;
	}

	public AccountCreationObjects getNewAccount() {
		return newAccount;
	}

}
