package com.lanrarix.web.service.util.lock;

/**
 * Creates the lock for a resource the first time a registry is asked for it.
 */
public interface ResourceLockFactory<T> {

    ResourceLock<T> create(T resource);
}
