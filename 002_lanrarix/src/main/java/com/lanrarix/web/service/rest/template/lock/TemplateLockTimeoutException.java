package com.lanrarix.web.service.rest.template.lock;

/**
 * Indicates that a requested template lock was not returned before timeout occurred
 */
public class TemplateLockTimeoutException extends TemplateLockException {

    public TemplateLockTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Template lock timeouts are considered to be timeout exceptions, since that is the reason for failure.
     * @return true
     */
    @Override
    public boolean isTimeout() {
        // Overrides the false returned by TemplateLockException, so a timeout is still recognised
        // when caught as the parent type.
        return true;
    }
}
