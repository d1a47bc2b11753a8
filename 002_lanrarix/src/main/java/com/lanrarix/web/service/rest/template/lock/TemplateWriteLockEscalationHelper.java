package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.util.lock.ResourceLock;
import com.lanrarix.web.service.util.lock.ResourceLockException;
import com.lanrarix.web.service.util.lock.ResourceLockTimeoutException;
import com.lanrarix.web.service.util.lock.ResourceWriteLockEscalationHelper;

/**
 * Encapsulates resources required to escalate a template read lock and
 * maintains these resources till them being de escalated manually or by go
 * reference of escalation helper.
 * This is similar to an ordinary template lock, but hides all editional access methods
 * required for read to write lock escalation and de-escalation
 */
public class TemplateWriteLockEscalationHelper extends ResourceWriteLockEscalationHelper<TemplateIdentifier> {

    public TemplateWriteLockEscalationHelper(ResourceLock<TemplateIdentifier> lock, int readLockCount, long lockTimeout) {
        super(lock, readLockCount, lockTimeout);
    }

    /**
     * Obtains a write lock on the template ID returning the escalation helper.
     * it is responsibility of caller read thread to release read lock
     * appropriately.
     * @param templateId
     * @return
     * @throws TemplateLockTimeoutException
     * @throws TemplateLockException
     */
    public static TemplateWriteLockEscalationHelper writeLock(TemplateIdentifier templateId) throws TemplateLockTimeoutException, TemplateLockException {
        // The caller keeps its read lock throughout and must release it itself; only the write
        // lock is managed here.
        return writeLock(templateId, TemplateLockRegistry.getDefaultMaxWaitForLocksMillis());
    }

    /**
     * Obtains a write lock on the template ID returning the escalation helper.
     * @param templateId
     * @param maxWaitMs wait time for lock in millis.
     * @return the helper, or null if locking is disabled
     * @throws TemplateLockTimeoutException
     * @throws TemplateLockException
     */
    public static TemplateWriteLockEscalationHelper writeLock(TemplateIdentifier templateId, long maxWaitMs) throws TemplateLockTimeoutException, TemplateLockException {
        if (!TemplateLockRegistry.isSystemEnabled()) {
            // Null signals that locking is disabled; pair this with the static revert(helper),
            // which accepts null.
            return null;
        }
        try {
            // The factory makes the shared escalation code build this subclass, which is why the
            // cast of its result holds.
            ResourceWriteLockEscalationInstanceFactory<TemplateIdentifier> helperFactory = new ResourceWriteLockEscalationInstanceFactory<TemplateIdentifier>() {
                @Override
                public ResourceWriteLockEscalationHelper<TemplateIdentifier> create(ResourceLock<TemplateIdentifier> lock, int readLockCount, long lockTimeout) {
                    return new TemplateWriteLockEscalationHelper(lock, readLockCount, lockTimeout);
                }
            };
            return (TemplateWriteLockEscalationHelper) ResourceWriteLockEscalationHelper
                    .writeLock(TemplateLockRegistry.getInstance(), templateId, helperFactory, maxWaitMs);
        } catch (ResourceLockTimeoutException e) {
            // Timeout is caught before the general lock failure so it keeps its timeout type.
            throw new TemplateLockTimeoutException(e.getMessage(), e);
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage(), e);
        }
    }

    /**
     * Reverts the write lock used with this instance
     * @throws TemplateLockException
     */
    @Override
    public void revert() throws TemplateLockException {
        try {
            // Rewraps the parent's failure so callers only need to handle TemplateLockException.
            super.revert();
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage(), e);
        }
    }

    /**
     * Revert helper if not null.
     * @param lockEscalationHelper may be null
     * @throws TemplateLockException
     */
    public static void revert(TemplateWriteLockEscalationHelper lockEscalationHelper) throws TemplateLockException {
        // Lets callers revert unconditionally, including when writeLock returned null because
        // locking was disabled.
        if (lockEscalationHelper!=null) {
            lockEscalationHelper.revert();
        }
    }


}
