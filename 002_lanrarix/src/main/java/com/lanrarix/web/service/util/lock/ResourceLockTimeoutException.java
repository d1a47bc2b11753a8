package com.lanrarix.web.service.util.lock;

/**
 * A lock was not obtained before its maximum wait ran out.
 */
public class ResourceLockTimeoutException extends ResourceLockException {

    public ResourceLockTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public boolean isTimeout() {
        return true;
    }
}
