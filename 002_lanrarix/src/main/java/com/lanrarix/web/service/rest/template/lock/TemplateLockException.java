package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.web.service.util.lock.ResourceLockException;

/**
 * indicates and exception has occured trying to manage template lock
 */
public class TemplateLockException extends ResourceLockException {
    public TemplateLockException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Template lock exceptions not considered to be timeout type since not issue/problem.
     * This is an internal exception that is used to control template lock system.
     * @return
     */
    @Override
    public boolean isTimeout() {
        // Only TemplateLockTimeoutException answers true, so callers can test isTimeout rather
        // than the exception type.
        return false;
    }
}
