package com.lanrarix.web.service.util.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock on one resource, held in a {@link ResourceLockRegistry}.
 * Read and write locks are reentrant; a read lock cannot be turned into a write lock directly,
 * see {@link ResourceWriteLockEscalationHelper}.
 */
public class ResourceLock<T> {

    private final T resource;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private volatile long lastAccessed = System.currentTimeMillis();

    public ResourceLock(T resource) {
        this.resource = resource;
    }

    public T getResource() {
        return resource;
    }

    public void readLock(long maxWaitMs) throws ResourceLockTimeoutException, ResourceLockException {
        touch();
        boolean locked;
        try {
            locked = lock.readLock().tryLock(maxWaitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ResourceLockException("Interrupted waiting for read lock on " + resource, e);
        }
        if (!locked) {
            throw new ResourceLockTimeoutException("Timed out after " + maxWaitMs + "ms waiting for read lock on " + resource, null);
        }
    }

    public void readUnLock() throws ResourceLockException {
        touch();
        try {
            lock.readLock().unlock();
        } catch (IllegalMonitorStateException e) {
            throw new ResourceLockException("No read lock held on " + resource, e);
        }
    }

    public void writeLock(long maxWaitMs) throws ResourceLockTimeoutException, ResourceLockException {
        touch();
        boolean locked;
        try {
            locked = lock.writeLock().tryLock(maxWaitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ResourceLockException("Interrupted waiting for write lock on " + resource, e);
        }
        if (!locked) {
            throw new ResourceLockTimeoutException("Timed out after " + maxWaitMs + "ms waiting for write lock on " + resource, null);
        }
    }

    public void writeUnLock() throws ResourceLockException {
        touch();
        try {
            lock.writeLock().unlock();
        } catch (IllegalMonitorStateException e) {
            throw new ResourceLockException("No write lock held on " + resource, e);
        }
    }

    /**
     * @return read locks held on the resource by all threads
     */
    public int getReadLockCount() {
        return lock.getReadLockCount();
    }

    /**
     * @return read locks held by the calling thread
     */
    public int getReadHoldCount() {
        return lock.getReadHoldCount();
    }

    /**
     * @return write locks held by the calling thread
     */
    public int getWriteHoldCount() {
        return lock.getWriteHoldCount();
    }

    public boolean isWriteLocked() {
        return lock.isWriteLocked();
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    void touch() {
        lastAccessed = System.currentTimeMillis();
    }

    /**
     * @return true when nobody holds or waits for this lock
     */
    boolean isUnused() {
        return lock.getReadLockCount() == 0 && !lock.isWriteLocked() && !lock.hasQueuedThreads();
    }
}
