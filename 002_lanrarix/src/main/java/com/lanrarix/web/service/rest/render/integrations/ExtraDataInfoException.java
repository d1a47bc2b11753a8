/*
 * Checked exception for failures while gathering a render's extra data, with or without a cause.
 */
package com.lanrarix.web.service.rest.render.integrations;

public class ExtraDataInfoException extends Exception {

    public ExtraDataInfoException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtraDataInfoException(String message) {
        super(message);
    }

}
