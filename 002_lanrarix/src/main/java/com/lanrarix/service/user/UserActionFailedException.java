package com.lanrarix.service.user;

/**
 * An exception that indicates that a user action operation that did not succeed
 * for some reason. This is not a server error but an error in the request as a
 * whole.
 * <P>
 */
public class UserActionFailedException extends Exception {

	/**
	 * Checked exception; the message is the only detail it carries.
	 */
	public UserActionFailedException(String msg) {
		super(msg);
	}

}
