/*
 * Values of one lock as ResourceLockRegistry.getLocks read them; later changes to the lock do not
 * show up here.
 */
package com.lanrarix.web.service.util.lock;

/**
 * Snapshot of one lock in a registry.
 */
public class ResourceLockDescription<T> {

    private final T resource;
    /**
     * Epoch milliseconds of the last lookup, lock or unlock.
     */
    private final long lastAccessed;
    /**
     * Read holds of all threads together, not just the caller's.
     */
    private final int currentReadLocks;
    private final boolean writeLocked;

    public ResourceLockDescription(T resource, long lastAccessed, int currentReadLocks, boolean writeLocked) {
        this.resource = resource;
        this.lastAccessed = lastAccessed;
        this.currentReadLocks = currentReadLocks;
        this.writeLocked = writeLocked;
    }

    public T getResource() {
        return resource;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public int getCurrentReadLocks() {
        return currentReadLocks;
    }

    public boolean isWriteLocked() {
        return writeLocked;
    }
}
