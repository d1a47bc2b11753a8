package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.util.lock.ResourceLock;
import com.lanrarix.web.service.util.lock.ResourceLockException;
import com.lanrarix.web.service.util.lock.ResourceLockTimeoutException;

/**
 * Augments ResourceLock providing static methods to access template locks
 * Ensures that all locks used are from the TemplateLockRegistry.
 */
public class TemplateLock extends ResourceLock<TemplateIdentifier> {

    /**
     * Constructor, intended to be created using TemplateLockRegistry.
     * @param tid
     */
    public TemplateLock(TemplateIdentifier tid) {
        super(tid);
    }

    /*
     * Static methods to access locks for a resource via the Registry
     */

    /*
     * READ LOCK SECTION
     */

    /**
     * Gets a readLock on the specified resource waiting for a default (system wide) time
     * throwing exception if resource not returned before timeout.
     * If locking is disabled, simply returns.
     * @param tid
     * @throws TemplateLockTimeoutException
     * @throws TemplateLockException
     */
    public static void readLock(TemplateIdentifier tid) throws TemplateLockTimeoutException, TemplateLockException {
        readLock(tid, TemplateLockRegistry.getDefaultMaxWaitForLocksMillis());
    }

    /**
     * Gets a readLock on the specified resource waiting for maximum of maxWait milliseconds,
     * throwing exception if resource not returned before timeout.
     * If locking is disabled, simply returns.
     * @param tid
     * @throws TemplateLockTimeoutException
     * @throws TemplateLockException
     */
    public static void readLock(TemplateIdentifier tid, long maxWait) throws TemplateLockTimeoutException, TemplateLockException {
        // Lock and unlock each test the enabled flag on their own, so a lock taken while enabled
        // is not released if locking is disabled before the matching unlock.
        if (!TemplateLockRegistry.isSystemEnabled()) {
            return;
        }
        // The lock is looked up in the registry on every call rather than held, so lock and unlock
        // pair up only through the identifier.
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        try {
            lock.readLock(maxWait);
        } catch (ResourceLockTimeoutException e) {
            // Timeout is caught first so it keeps its own type; the broader catch takes every
            // other lock failure.
            throw new TemplateLockTimeoutException(e.getMessage(), e);
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage(), e);
        }
    }


    /**
     * Releases a readLock on the specified resource.
     * If locking is disabled, simply returns.
     * @param tid
     * @throws TemplateLockException
     */
    public static void readUnLock(TemplateIdentifier tid) throws TemplateLockException {
        if (!TemplateLockRegistry.isSystemEnabled()) {
            return;
        }
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        try {
            lock.readUnLock();
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage(), e);
        }
    }

    /**
     * Gets the number of read locks on the specified resource ID.
     * @param tid
     * @return
     */
    public static int getReadLockCount(TemplateIdentifier tid) {
        // Counts go to the registry even when locking is disabled, unlike the lock and unlock
        // methods.
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        return lock.getReadLockCount();
    }

    /**
     * Gets the hold count of the current thread's readLock.
     * @param tid
     * @return
     */
    public static int getReadHoldCount(TemplateIdentifier tid) {
        // This is a per-thread count: 0 means the calling thread holds no read lock, even if other
        // threads do.
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        return lock.getReadHoldCount();
    }


    /*
     * WRITE LOCK SECTION
     */

    /**
     * Gets a write lock on a resource using default timeout. Throws TemplateLockTimeoutException if write lock not obtained before timeout
     * @param tid identifier of template to lock
     * @throws TemplateLockTimeoutException
     * @throws TemplateLockException
     */
    public static void writeLock(TemplateIdentifier tid) throws TemplateLockTimeoutException, TemplateLockException {
        writeLock(tid, TemplateLockRegistry.getDefaultMaxWaitForLocksMillis());
    }

    /**
     * Gets a write lock on a resource using custom timeout. Throws TemplateLockTimeoutException if write lock not obtained before timeout
     * @param tid identifier of template to lock
     * @param maxWait time to wait for lock in ms
     * @throws TemplateLockTimeoutException
     * @throws TemplateLockException
     */
    public static void writeLock(TemplateIdentifier tid, long maxWait) throws TemplateLockTimeoutException, TemplateLockException {
        // When disabled this returns as if locked, so a normal return does not prove the write
        // lock is held.
        if (!TemplateLockRegistry.isSystemEnabled()) {
            return;
        }
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        try {
            lock.writeLock(maxWait);
        } catch (ResourceLockTimeoutException e) {
            throw new TemplateLockTimeoutException(e.getMessage(), e);
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage(), e);
        }
    }

    /**
     * Release write lock on specified template
     * @param tid identifier of template on which to release lock
     * @throws TemplateLockException
     */
    public static void writeUnLock(TemplateIdentifier tid) throws TemplateLockException {
        if (!TemplateLockRegistry.isSystemEnabled()) {
            return;
        }
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        try {
            lock.writeUnLock();
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage(), e);
        }
    }

    /**
     * Get the hold count of the write lock of specified template
     * @param tid identifier of template on which to lookup lock hold count
     * @return
     */
    public static int getWriteHoldCount(TemplateIdentifier tid) {
        TemplateLock lock = TemplateLockRegistry.getTemplateLock(tid);
        return lock.getWriteHoldCount();
    }


    // Manual test of concurrent read locks
    public static void main(String[] args) throws Exception {
        final TemplateIdentifier tid = new TemplateIdentifier("pj");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    readLock(tid);
                    System.out.println("    THREAD GOT LOCK");
                    Thread.sleep(5000);
                    readUnLock(tid);
                    System.out.println("    THREAD FREED LOCK");
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
        // Gives the worker time to take its read lock first. Expected output is lock count 1 and
        // hold count 0, since the main thread holds none yet.
        Thread.sleep(500);
        System.out.println("lock count:" + getReadLockCount(tid));
        System.out.println("hold count:" + getReadHoldCount(tid));
        // Both threads now hold read locks, so expected lock count is 2 and this thread's hold
        // count is 1.
        readLock(tid);
        System.out.println("grabbed read lock");
        System.out.println("lock count:" + getReadLockCount(tid));
        System.out.println("hold count:" + getReadHoldCount(tid));
        synchronized (t) {
            t.wait();
        }
    }


}
