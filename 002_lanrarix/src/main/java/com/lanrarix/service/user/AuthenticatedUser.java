package com.lanrarix.service.user;

/**
 * A {@link User} that is the result of an authentication process. Please note
 * that such instances may represent a failed authentication, in which case the
 * values of the user specific fields will not represent valid values and must
 * not be used without first checking the result of {@link #isAuthenticated()}.
 * 
 */
public class AuthenticatedUser extends User {

	private final boolean authenticated;

	private final String authenticationFailureMessage;

	private final boolean isClientError;

	/** The requested user ID (may be valid or the same as that of authenticated user) */
	private long userIdIfKnown = 0;

	/**
	 * Builds a failed or placeholder result. The inherited User fields get -1, null or false, so
	 * they carry no user data.
	 */
	public AuthenticatedUser(boolean authenticated,
			String authenticationFailureMessage, boolean isClientError) {
		super(-1, null, null, null, -1, null, false, null, null, false, null,
				false, false, null, null, null, null);
		this.authenticated = authenticated;
		this.authenticationFailureMessage = authenticationFailureMessage;
		this.isClientError = isClientError;
	}

	/**
	 * Builds a successful result from an existing user. It is always authenticated, never a client
	 * error, and has no failure message.
	 */
	public AuthenticatedUser(User user) {
		super(user);
		this.authenticated = true;
		this.isClientError = false;
		this.authenticationFailureMessage = null;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Always false for instances built from a User; it only has meaning for a failed
	 * authentication.
	 */
	public boolean isClientError() {
		return isClientError;
	}

	public String getAuthenticationFailureMessage() {
		return authenticationFailureMessage;
	}

	/**
	 * Stays 0 unless set, so 0 means no requested user ID was recorded.
	 */
	public void setUserIdIfKnown(long userIdIfKnown) {
		this.userIdIfKnown = userIdIfKnown;
	}

	public long getUserIdIfKnown() {
		return userIdIfKnown;
	}

}
