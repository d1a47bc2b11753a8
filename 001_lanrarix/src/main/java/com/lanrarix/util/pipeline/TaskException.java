package com.lanrarix.util.pipeline;

/**
 * Thrown when processing a {@link DataTask} fails for a reason other than IO.
 */
public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}

	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaskException(Throwable cause) {
		super(cause);
	}
}
