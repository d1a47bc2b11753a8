/*
 * Checked exception carrying a message only, with no cause constructor.
 */
package com.lanrarix.service.user;

public class InvalidPasswordException extends Exception {

	public InvalidPasswordException(String message) {
		super(message);
	}
}
