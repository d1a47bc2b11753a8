package com.lanrarix.util;

/**
 * Thrown when a license or version key cannot be decoded or does not validate.
 */
public class InvalidKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidKeyException() {
		super();
	}

	public InvalidKeyException(String message) {
		super(message);
	}

	public InvalidKeyException(Throwable cause) {
		super(cause);
	}
}
