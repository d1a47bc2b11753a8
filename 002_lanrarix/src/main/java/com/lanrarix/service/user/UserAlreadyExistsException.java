package com.lanrarix.service.user;

/**
 * An exception to notify that a user account cannot be created because there is
 * already a user account with the same email address
 * <P>
 */
public class UserAlreadyExistsException extends Exception {

	/**
	 * Checked exception; the message is the only detail it carries.
	 */
	public UserAlreadyExistsException(String msg) {
		super(msg);
	}

}
