package com.lanrarix.template.population.render;

/**
 * Exception relating to the rendering of a field. The details message field
 * can contain extra information about the problem which is not in the message
 * and therefore need not be part of the toString() output.
 * <p>
 * @see FieldRenderer 
 */

public class FieldRendererException extends Exception {

	private final String detailedMessage;
	
	public FieldRendererException(String message) {
		this(message, null, null);
	}
	
	public FieldRendererException(Throwable cause) {
		// Because super(null, cause) is used, getMessage returns null here rather than the cause's
		// text.
		this(null, cause, null);
	}
	
	public FieldRendererException(String message, Throwable cause) {
		this(message, cause, null);
	}
	
	/**
	 * The detailed message is kept out of super, so it never appears in getMessage or toString. It
	 * may be null.
	 */
	public FieldRendererException(String message, Throwable cause, String detailedMessage) {
		super(message, cause);
		this.detailedMessage = detailedMessage;
	}

	public String getDetailedMessage() {
		return this.detailedMessage;
	}	

}
