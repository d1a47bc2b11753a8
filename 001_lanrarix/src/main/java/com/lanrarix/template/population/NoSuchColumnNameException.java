/*
 * A DataProviderGroupingException subtype that carries only a message string.
 */
package com.lanrarix.template.population;

@SuppressWarnings("serial")
public class NoSuchColumnNameException extends DataProviderGroupingException {

    public NoSuchColumnNameException(final String message) {
        super(message);
    }

}
