package com.lanrarix.converter.openoffice;

/**
 * Indicates that a document could not be stored in the requested format. This
 * is for our internal use - it should not escape from the converter.
 */
public class BadFormatException extends Exception {

    /**
     * Constructs a <code>BadFormatException</code>
     * with a detail message and a cause.
     *
     * @param message the detail message.
     * @param cause the cause (may be null).
     */
    public BadFormatException (String message, Throwable cause) {
        super (message, cause);
    }

}
