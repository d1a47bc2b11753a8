package com.lanrarix.service.user;

/**
 * A simple container that provides a way for callers to independently
 * determine if a user requested admin override of their authentication
 * credentials was honoured or not.
 * <P>
 */
public class AuthenticatedUserWithAdminOverrideIndicator {

	private final boolean adminAuthOverride;

	private final AuthenticatedUser user;

	/**
	 * The override flag is kept apart from the user's own authentication state, so the user may
	 * still be a failed authentication.
	 */
	public AuthenticatedUserWithAdminOverrideIndicator(
			boolean adminAuthOverride, AuthenticatedUser user) {
		this.adminAuthOverride = adminAuthOverride;
		this.user = user;
	}

	public boolean isAdminAuthOverride() {
		return adminAuthOverride;
	}

	public AuthenticatedUser getUser() {
		return user;
	}

}
