package com.lanrarix.template.population;

/**
 * Population of a template could not be done.
 */
public class PopulationException extends Exception {

    public PopulationException(String message) {
        super(message);
    }

    public PopulationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PopulationException(Throwable cause) {
        super(cause);
    }
}
