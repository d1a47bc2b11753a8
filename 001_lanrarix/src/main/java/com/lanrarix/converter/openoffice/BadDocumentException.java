package com.lanrarix.converter.openoffice;

/**
 * Indicates that a document is invalid. This is for our internal use -
 * it should not escape from the converter as it may change through
 * different implementations.
 */
public class BadDocumentException extends Exception {

    /**
     * Constructs a <code>BadDocumentException</code>
     * with no detail message.
     */
    public BadDocumentException () {
        // AbstractOpenOfficeConnection turns this into a non-abortable
        // ConversionServiceFailureException, so it never leaves the converter as this type.
        super ();
    }

    /**
     * Constructs an <code>BadDocumentException</code>
     * with a detail message.
     *
     * @param s the detail message.
     */
    public BadDocumentException (String s) {
        super (s);
    }

    /**
     * Constructs an <code>BadDocumentException</code>
     * with a cause.
     *
     * @param cause
     *          the cause (which is saved for later retrieval by the
     *          {@link #getCause()} method).  (A null value is permitted,
     *          and indicates that the cause is nonexistent or unknown.)
     */
    public BadDocumentException (Throwable cause) {
        super (cause);
    }

    /**
     * Constructs an <code>BadDocumentException</code>
     * with a detail message and a cause.
     *
     * @param message the detail message.
     * @param cause
     *          the cause (which is saved for later retrieval by the
     *          {@link #getCause()} method).  (A null value is permitted,
     *          and indicates that the cause is nonexistent or unknown.)
     */
    public BadDocumentException (String message, Throwable cause) {
        // The cause is kept, and the wrapping ConversionServiceFailureException takes this
        // exception as its own cause, so the chain survives.
        super (message, cause);
    }

}
