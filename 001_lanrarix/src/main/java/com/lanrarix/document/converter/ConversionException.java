package com.lanrarix.document.converter;

/**
 * Signals that a document conversion failed. The isDueToServiceFailure member
 * tells whether the conversion service itself failed (see
 * ConversionServiceFailureException, which sets it); such failures may be retried.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** True if the failure is due to the conversion service. */
	protected boolean isDueToServiceFailure;

	public ConversionException() {
		super();
	}

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConversionException(Throwable cause) {
		super(cause);
	}

	/**
	 * @return true if the failure is due to the conversion service.
	 */
	public boolean isDueToServiceFailure() {
		return isDueToServiceFailure;
	}
}
