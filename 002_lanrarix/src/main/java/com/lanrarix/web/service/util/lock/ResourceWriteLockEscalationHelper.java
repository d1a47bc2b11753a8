package com.lanrarix.web.service.util.lock;

/**
 * Escalates the calling thread's read lock on a resource to a write lock: the thread's read holds
 * are released, the write lock is taken, and {@link #revert()} takes the read holds back and
 * releases the write lock. Another writer may run between the release of the read holds and the
 * write lock.
 */
public class ResourceWriteLockEscalationHelper<T> {

    /**
     * Lets subclasses have the shared {@link #writeLock} create instances of their own type.
     */
    public interface ResourceWriteLockEscalationInstanceFactory<T> {
        ResourceWriteLockEscalationHelper<T> create(ResourceLock<T> lock, int readLockCount, long lockTimeout);
    }

    private final ResourceLock<T> lock;
    private final int readLockCount;
    private final long lockTimeout;
    private boolean reverted = false;

    public ResourceWriteLockEscalationHelper(ResourceLock<T> lock, int readLockCount, long lockTimeout) {
        this.lock = lock;
        this.readLockCount = readLockCount;
        this.lockTimeout = lockTimeout;
    }

    public static <T> ResourceWriteLockEscalationHelper<T> writeLock(ResourceLockRegistry<T> registry, T resource,
            ResourceWriteLockEscalationInstanceFactory<T> factory, long maxWaitMs)
            throws ResourceLockTimeoutException, ResourceLockException {
        ResourceLock<T> lock = registry.getResourceLock(resource);
        int readLockCount = lock.getReadHoldCount();
        for (int i = 0; i < readLockCount; i++) {
            lock.readUnLock();
        }
        try {
            lock.writeLock(maxWaitMs);
        } catch (ResourceLockException e) {
            try {
                for (int i = 0; i < readLockCount; i++) {
                    while (true) {
                        try {
                            lock.readLock(maxWaitMs);
                            break;
                        } catch (ResourceLockTimeoutException retry) {
                            // a queued writer holds back new readers; wait until it is done
                        }
                    }
                }
            } catch (ResourceLockException restoreFailure) {
                e.addSuppressed(restoreFailure);
            }
            throw e;
        }
        return factory.create(lock, readLockCount, maxWaitMs);
    }

    /**
     * Restores the read holds released by {@link #writeLock} and releases the write lock.
     * Calling it again does nothing.
     */
    public void revert() throws ResourceLockException {
        if (reverted) {
            return;
        }
        reverted = true;
        try {
            for (int i = 0; i < readLockCount; i++) {
                lock.readLock(lockTimeout);
            }
        } finally {
            lock.writeUnLock();
        }
    }
}
