/*
 * Maps each resource to a single ResourceLock, made by the factory the first time it is asked for.
 * Every method that reads or changes the map is synchronized on the registry. getResourceLock may
 * first prune, at most once per cleanup interval, the locks that are neither held nor awaited and
 * were not accessed within the age limit. A lock is removed only while unused, so no thread loses
 * a lock it holds or waits for.
 */
package com.lanrarix.web.service.util.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one {@link ResourceLock} per resource, created on first request. Locks that nobody holds
 * and that were not accessed for a while are dropped; the check runs on lookups, at most once per
 * cleanup interval.
 */
public class ResourceLockRegistry<T> {

    /**
     * 10 minutes, that is 600000 ms; the cleanup interval has the same default.
     */
    public static final long DEFAULT_CLEANUP_OLDER_THAN_MILLIS = 10 * 60 * 1000;
    public static final long DEFAULT_CLEANUP_INTERVAL_MILLIS = 10 * 60 * 1000;
    /**
     * 4 minutes, 240000 ms; the registry only stores this value for callers and does not use it
     * when locking.
     */
    public static final long DEFAULT_MAX_WAIT_FOR_LOCK_MILLIS = 4 * 60 * 1000;

    private final ResourceLockFactory<T> factory;
    /**
     * Plain HashMap, safe only because each access goes through a synchronized method.
     */
    private final Map<T, ResourceLock<T>> locks = new HashMap<T, ResourceLock<T>>();

    private volatile long cleanupOlderThanMillis = DEFAULT_CLEANUP_OLDER_THAN_MILLIS;
    private volatile long cleanupIntervalMillis = DEFAULT_CLEANUP_INTERVAL_MILLIS;
    private volatile long defaultMaxWaitForLockMillis = DEFAULT_MAX_WAIT_FOR_LOCK_MILLIS;
    /**
     * The registry only stores this flag and reports it in getStats.
     */
    private volatile boolean systemEnabled = true;
    /**
     * Not volatile because it is read and written only under the registry's monitor.
     */
    private long lastCleanup = System.currentTimeMillis();

    public ResourceLockRegistry(ResourceLockFactory<T> factory) {
        this.factory = factory;
    }

    public synchronized ResourceLock<T> getResourceLock(T resource) {
        long now = System.currentTimeMillis();
        // For example, with the interval at 600000 ms and the last cleanup at 0, a call at 600000
        // prunes unused locks last accessed before 600000 − 600000 = 0.
        if (now - lastCleanup >= cleanupIntervalMillis) {
            // Set before pruning, so the next cleanup is a full interval later.
            lastCleanup = now;
            cleanupOldLocks(now - cleanupOlderThanMillis);
        }
        ResourceLock<T> lock = locks.get(resource);
        if (lock == null) {
            // If an unused lock was just pruned, a new instance is created and becomes the one
            // every later caller gets.
            lock = factory.create(resource);
            locks.put(resource, lock);
        }
        // Refreshing the access time keeps a lock that was just looked up from being pruned by the
        // next cleanup.
        lock.touch();
        return lock;
    }

    public synchronized int size() {
        return locks.size();
    }

    public synchronized String getStats() {
        int readLocked = 0;
        int writeLocked = 0;
        for (ResourceLock<T> lock : locks.values()) {
            // Counts each lock with any reader once, however many read holds it has.
            if (lock.getReadLockCount() > 0) {
                readLocked++;
            }
            if (lock.isWriteLocked()) {
                writeLocked++;
            }
        }
        return "lock registry: enabled=" + systemEnabled + ", locks=" + locks.size()
                + ", readLocked=" + readLocked + ", writeLocked=" + writeLocked;
    }

    /**
     * The new value applies from the next lookup.
     */
    public void setCleanupOlderThanMillis(long millis) {
        cleanupOlderThanMillis = millis;
    }

    public void setCleanupIntervalMillis(long millis) {
        cleanupIntervalMillis = millis;
    }

    public void setDefaultMaxWaitForLockMillis(long millis) {
        defaultMaxWaitForLockMillis = millis;
    }

    public long getDefaultMaxWaitForLocksMillis() {
        return defaultMaxWaitForLockMillis;
    }

    /**
     * Resets only the two cleanup values; the default maximum wait stays as set.
     */
    public void setDefaultCleanupTimes() {
        cleanupOlderThanMillis = DEFAULT_CLEANUP_OLDER_THAN_MILLIS;
        cleanupIntervalMillis = DEFAULT_CLEANUP_INTERVAL_MILLIS;
    }

    public void setSystemEnabled(boolean enabled) {
        systemEnabled = enabled;
    }

    public boolean isSystemEnabled() {
        return systemEnabled;
    }

    /**
     * Removes the locks nobody holds or waits for that were last accessed before the given time.
     * @param beforeEpochMs absolute time in epoch milliseconds
     */
    public synchronized void cleanupOldLocks(long beforeEpochMs) {
        // Removes through the iterator so that the map's view is not changed during iteration.
        Iterator<ResourceLock<T>> it = locks.values().iterator();
        while (it.hasNext()) {
            ResourceLock<T> lock = it.next();
            // Both tests must pass: a lock last accessed 11 minutes ago but still read-held, or
            // with a queued thread, is kept.
            if (lock.getLastAccessed() < beforeEpochMs && lock.isUnused()) {
                it.remove();
            }
        }
    }

    /**
     * Returns a new list, so callers may keep or change it; each lock's state is read one lock
     * after another.
     */
    public synchronized List<ResourceLockDescription<T>> getLocks() {
        List<ResourceLockDescription<T>> result = new ArrayList<ResourceLockDescription<T>>();
        for (ResourceLock<T> lock : locks.values()) {
            result.add(new ResourceLockDescription<T>(lock.getResource(), lock.getLastAccessed(),
                    lock.getReadLockCount(), lock.isWriteLocked()));
        }
        return result;
    }
}
