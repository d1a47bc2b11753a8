package com.lanrarix.web.service.util.lock;

/**
 * Failure to take or release a resource lock.
 */
public class ResourceLockException extends Exception {

    public ResourceLockException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return true when the lock was not obtained in time
     */
    public boolean isTimeout() {
        return false;
    }
}
