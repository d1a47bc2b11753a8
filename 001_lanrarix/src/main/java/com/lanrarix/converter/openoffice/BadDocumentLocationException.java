package com.lanrarix.converter.openoffice;

/**
 * Indicates that a document load could not succeed because there is a file
 * system or url error. This is for our internal use - it should not escape
 * from the converter as it may change through different implementations.
 */
public class BadDocumentLocationException extends Exception {

    /**
     * Constructs a <code>BadDocumentLocationException</code>
     * with no detail message.
     */
    public BadDocumentLocationException () {
        // AbstractOpenOfficeConnection turns this into a non-abortable
        // ConversionServiceFailureException when a load fails, so it does not leave the converter
        // as this type.
        super ();
    }

    /**
     * Constructs an <code>BadDocumentLocationException</code>
     * with a detail message.
     *
     * @param s the detail message.
     */
    public BadDocumentLocationException (String s) {
        super (s);
    }

    /**
     * Constructs an <code>BadDocumentLocationException</code>
     * with a cause.
     *
     * @param cause
     *          the cause (which is saved for later retrieval by the
     *          {@link #getCause()} method).  (A null value is permitted,
     *          and indicates that the cause is nonexistent or unknown.)
     */
    public BadDocumentLocationException (Throwable cause) {
        super (cause);
    }

    /**
     * Constructs an <code>BadDocumentLocationException</code>
     * with a detail message and a cause.
     *
     * @param message the detail message.
     * @param cause
     *          the cause (which is saved for later retrieval by the
     *          {@link #getCause()} method).  (A null value is permitted,
     *          and indicates that the cause is nonexistent or unknown.)
     */
    public BadDocumentLocationException (String message, Throwable cause) {
        // The cause is kept, and the wrapping ConversionServiceFailureException takes this
        // exception as its own cause, so the file system or url error survives.
        super (message, cause);
    }

}
