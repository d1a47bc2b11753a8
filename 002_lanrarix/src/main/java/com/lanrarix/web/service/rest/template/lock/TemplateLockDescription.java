/*
 * Describes one template lock's state (identifier, last access, current read locks, write-locked
 * flag); TemplateLockRegistry.getRegistry copies each generic lock description into one of these.
 */
package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.util.lock.ResourceLockDescription;

/**
 * Augments ResourceLockDescription to describe TemplateLock instance
 */
public class TemplateLockDescription extends ResourceLockDescription<TemplateIdentifier> {

    /**
     * Passes all four values straight to the superclass and adds no state of its own.
     */
    public TemplateLockDescription(TemplateIdentifier resource, long lastAccessed, int currentReadLocks, boolean writeLocked) {
        super(resource, lastAccessed, currentReadLocks, writeLocked);
    }
}
