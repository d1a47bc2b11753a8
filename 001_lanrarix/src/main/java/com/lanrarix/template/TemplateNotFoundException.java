package com.lanrarix.template;

/**
 * The template asked for is not in the template store.
 */
public class TemplateNotFoundException extends TemplateStoreException {

    public TemplateNotFoundException() {
        super();
    }

    public TemplateNotFoundException(String message) {
        super(message);
    }

    public TemplateNotFoundException(Throwable cause) {
        super(cause);
    }

    public TemplateNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
