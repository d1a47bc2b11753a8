package com.lanrarix.converter.openoffice;

/**
 * Indicates that the office service failed or could not be reached. This is for
 * our internal use - it should not escape from the converter.
 */
public class ServiceUnavailableException extends Exception {

    /**
     * Constructs a <code>ServiceUnavailableException</code>
     * with a detail message.
     *
     * @param s the detail message.
     */
    public ServiceUnavailableException (String s) {
        super (s);
    }

    /**
     * Constructs a <code>ServiceUnavailableException</code>
     * with a detail message and a cause.
     *
     * @param message the detail message.
     * @param cause the cause (may be null).
     */
    public ServiceUnavailableException (String message, Throwable cause) {
        super (message, cause);
    }

}
