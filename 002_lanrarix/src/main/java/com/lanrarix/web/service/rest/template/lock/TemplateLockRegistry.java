package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.util.lock.ResourceLock;
import com.lanrarix.web.service.util.lock.ResourceLockDescription;
import com.lanrarix.web.service.util.lock.ResourceLockFactory;
import com.lanrarix.web.service.util.lock.ResourceLockRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Encapsulation of template locks for {@link TemplateIdentifier}.</p>
 *
 * <p>
 * Provides access to the template locks by template identifier which, being a generic
 * template descriptor and containing account and name, uniquely identifies templates
 * at any point in time and space within a services environment.
 * </p>
 *
 * <p>
 * Entries for a template will generally be created on first request for the template
 * and it is up to clients to release the entry when no longer needed. Periodic checks
 * for unused or "old" entries will be done in a lightweight manner such that logging
 * or monitoring will be the only necessary resource to manage.
 * </p>
 */
public class TemplateLockRegistry {

    /** CLEANUP: Default remove unused locks if older than this millis
     */
    public static final long DEFAULT_CLEANUP_OLDER_THAN_MILLIS = (1000 * 60 * 10); // cleanup old locks after 10 minutes
    /**
     * CLEANUP: how frequently to check unused old locks
     */
    public static final long DEFAULT_CLEANUP_INTERVAL_MILLIS = (1000 * 60 * 10); // 10 minutes
    /**
     * Default wait time for locks before failing/giving up.
     */
    public static final long DEFAULT_MAX_WAIT_FOR_LOCK = (1000 * 60 * 4); // wait 4 mins max for lock

    /**
     * constructs the singleton instance
     */
    private static final ResourceLockRegistry<TemplateIdentifier> INSTANCE =
            new ResourceLockRegistry<TemplateIdentifier>(new ResourceLockFactory<TemplateIdentifier>()  {
                // Every lock this factory creates is a TemplateLock, which is what lets
                // getTemplateLock cast the result.
                @Override
                public ResourceLock<TemplateIdentifier> create(TemplateIdentifier resource) {
                    return new TemplateLock(resource);
                }
            });

    public static TemplateLock getTemplateLock(TemplateIdentifier tid) {
        // Entries are created on first request, so asking for an unknown identifier adds it to the
        // registry.
        return (TemplateLock) INSTANCE.getResourceLock(tid);
    }

    public static int size() {
        return INSTANCE.size();
    }

    public static String getStats() {
        return "Template " + INSTANCE.getStats();
    }

    /**
     * Sets the time duration that unused locks must be older than before being cleaned up.
     * Unused locks older than defaultCleanupOlderThanMillis will be removed from
     * the registry at the next cleaup time.
     * @param millis
     */
    public static void setCleanupOlderThanMillis(long millis) {
        // DEFAULT_CLEANUP_OLDER_THAN_MILLIS and DEFAULT_CLEANUP_INTERVAL_MILLIS are each 1000 * 60
        // * 10 = 600000 ms; all values here are milliseconds.
        INSTANCE.setCleanupOlderThanMillis(millis);
    }

    /**
     * Sets the interval between each execution of old and expired locks cleanup.
     * @param millis
     */
    public static void setCleanupIntervalMillis(long millis) {
        INSTANCE.setCleanupIntervalMillis(millis);
    }

    /**
     * Sets the time that locks will attempt to be obtained in before failing.
     * @param millis
     */
    public static void setDefaultMaxWaitForLockMillis(long millis) {
        // DEFAULT_MAX_WAIT_FOR_LOCK is 1000 * 60 * 4 = 240000 ms.
        INSTANCE.setDefaultMaxWaitForLockMillis(millis);
    }

    /**
     * Gets information on wait time fo lock requests before failing.
     * @return time in milliseconds
     */
    public static long getDefaultMaxWaitForLocksMillis() {
        return INSTANCE.getDefaultMaxWaitForLocksMillis();
    }

    /**
     * For testing/maintainance.
     */
    static void setDefaultCleanupTimes() {
        // Package-private; restores the registry's default cleanup age and interval.
        INSTANCE.setDefaultCleanupTimes();
    }

    public static void setSystemEnabled(boolean enabled) {
        // With this off, the static lock and unlock methods return at once without locking.
        INSTANCE.setSystemEnabled(enabled);
    }

    public static boolean isSystemEnabled() {
        return INSTANCE.isSystemEnabled();
    }

    /**
     * Cleans up locks not currently being used which have been unaccessed
     * since beforeTimeMillis
     * @param beforeTimeMillis unix time before which time old locks will be removed
     */
    public static void cleanupOldLocks(long beforeTimeMillis) {
        // The argument is an absolute epoch time, not an age: to drop locks unused for ten minutes
        // pass System.currentTimeMillis() - 600000.
        INSTANCE.cleanupOldLocks(beforeTimeMillis);
    }

    public static List<TemplateLockDescription> getRegistry() {
        // A fresh list is built on each call, so changing it does not affect the registry.
        List<TemplateLockDescription> lockDescriptions = new ArrayList<TemplateLockDescription>();
        List<ResourceLockDescription<TemplateIdentifier>> locks = INSTANCE.getLocks();
        for (ResourceLockDescription<TemplateIdentifier> lock : locks) {
            lockDescriptions.add(new TemplateLockDescription(lock.getResource(), lock.getLastAccessed(),
                    lock.getCurrentReadLocks(), lock.isWriteLocked()));
        }
        return lockDescriptions;
    }

    /*
     * Access for helper classes
     */
    static ResourceLockRegistry<TemplateIdentifier> getInstance() {
        // Package-private so the escalation helper can hand the underlying registry to
        // ResourceWriteLockEscalationHelper.
        return INSTANCE;
    }

}
