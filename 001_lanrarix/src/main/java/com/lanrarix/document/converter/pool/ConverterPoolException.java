/*
 * Checked exception for converter-pool configuration problems, such as an invalid override string,
 * with the four standard Exception constructors.
 */
package com.lanrarix.document.converter.pool;

public class ConverterPoolException extends Exception {
    public ConverterPoolException() {
        super();
    }

    public ConverterPoolException(String message) {
        super(message);
    }

    public ConverterPoolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConverterPoolException(Throwable cause) {
        super(cause);
    }
}
