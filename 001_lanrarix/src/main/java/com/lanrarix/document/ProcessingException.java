package com.lanrarix.document;

/**
 * Signals that processing (rendering) a document failed. canRetry() tells
 * whether the request may be tried again.
 */
public class ProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	private boolean canRetry;

	public ProcessingException(String message) {
		super(message);
	}

	public ProcessingException(Throwable cause) {
		super(cause);
	}

	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

	public boolean canRetry() {
		return canRetry;
	}

	public void setCanRetry(boolean canRetry) {
		this.canRetry = canRetry;
	}
}
