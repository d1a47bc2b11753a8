package com.lanrarix.service.user;

/**
 * An exception to notify that a user account cannot be found that was expected
 * <P>
 */
public class UserNotFoundException extends Exception {

	public UserNotFoundException(String msg) {
		super(msg);
	}

}
