/*
 * Three activation modes, each fixing whether registration creates a token and whether it sends
 * email.
 */
package com.lanrarix.service.user;

public enum UserRegistrationActivationMode {

	/**
	 * Email is sent only in a mode that also creates a token, and ACTIVATE_DIRECTLY does neither.
	 */
	ACTIVATE_DIRECTLY(false, false), ACTIVATE_WITH_EMAIL(true, true), ACTIVATE_WITHOUT_EMAIL(
			true, false);

	private final boolean createRegToken;

	private final boolean sendEmail;

	UserRegistrationActivationMode(boolean createRegToken, boolean sendEmail) {
		this.createRegToken = createRegToken;
		this.sendEmail = sendEmail;
	}

	public boolean isCreateRegToken() {
		return createRegToken;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

}
