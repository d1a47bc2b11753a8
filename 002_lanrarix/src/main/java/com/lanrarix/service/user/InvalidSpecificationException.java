/*
 * Checked exception carrying a message only; callers must declare or catch it.
 */
package com.lanrarix.service.user;

public class InvalidSpecificationException extends Exception {

	public InvalidSpecificationException(String msg) {
		super(msg);
	}

}
