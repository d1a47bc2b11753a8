/*
 * Holds one process-wide ResourceLockRegistry of image locks keyed by path and exposes it through
 * static methods, so every caller passing the same path string reaches the lock the registry holds
 * for it. The registry's factory makes each new entry an ImageLock, which is what getLock's cast
 * relies on. Settings for cleanup age, cleanup interval, default wait and the enabled flag are
 * forwarded unchanged to that shared registry.
 */
package com.lanrarix.web.service.rest.image.lock;

import com.lanrarix.web.service.util.lock.ResourceLock;
import com.lanrarix.web.service.util.lock.ResourceLockDescription;
import com.lanrarix.web.service.util.lock.ResourceLockFactory;
import com.lanrarix.web.service.util.lock.ResourceLockRegistry;

import java.util.ArrayList;
import java.util.List;

public class ImageLockRegistry {
	
	//           min*sec*millis
	public static final long DEFAULT_CLEANUP_OLDER_THAN_MILLIS  		= 10*60*1000;
	public static final long DEFAULT_CLEANUP_INTERVAL_MILLIS			= 10*60*1000;
	/**
	 * 4*60*1000 = 240,000 ms, which is four minutes; the two constants above work out to 600,000
	 * ms, ten minutes.
	 */
	public static final long DEFAULT_MAX_WAIT_FOR_LOCK					= 4*60*1000;
	
	private final static ResourceLockRegistry<String> INSTANCE = new ResourceLockRegistry<String>(
		new ResourceLockFactory<String>() {
	
			@Override
			public ResourceLock<String> create(String resource) {
				return new ImageLock(resource);
			}	
		}); 
	
	public static ImageLock getLock(String path) {
		return (ImageLock) INSTANCE.getResourceLock(path);
	}
	
	public static int size() {
		return INSTANCE.size();
	}
	
	public static String getStats() { 
		return "Image " + INSTANCE.getStats();
	}
	
	public static void setCleanupOlderThanMillis(long millis) {
		INSTANCE.setCleanupOlderThanMillis(millis);
	}
	
	public static void setCleanupIntervalMillis(long millis) {
		INSTANCE.setCleanupIntervalMillis(millis);
	}
	
	public static void setDefaultMaxWaitForLockMillis(long millis) {
		INSTANCE.setDefaultMaxWaitForLockMillis(millis);
	}
	
	public static long getDefaultMaxWaitForLocksMillis() {
		return INSTANCE.getDefaultMaxWaitForLocksMillis();
	}
	
	public static void setDefaultCleanupTimes() {
		INSTANCE.setDefaultCleanupTimes();
	}
	
	public static void setSystemEnabled(boolean enabled) {
		INSTANCE.setSystemEnabled(enabled); 
	}
	
	public static boolean isSystemEnabled() {
		return INSTANCE.isSystemEnabled();
	}
	
	public static void cleanupOldLocks(long beforeTimeMillis) {
		INSTANCE.cleanupOldLocks(beforeTimeMillis);
	}
	
	/**
	 * Builds a new list with a new description for each registry entry, copying its resource, last
	 * access time, current read lock count and write state, so callers get values read at call
	 * time rather than the registry's own description objects.
	 */
	public static List<ResourceLockDescription<String>> getRegistry() {
		List<ResourceLockDescription<String>> lockDescriptions = new ArrayList<ResourceLockDescription<String>>(); 
		List<ResourceLockDescription<String>> locks = INSTANCE.getLocks();
		for(ResourceLockDescription<String> lock : locks) {
			lockDescriptions.add(new ResourceLockDescription<String>(lock.getResource(), lock.getLastAccessed(), lock.getCurrentReadLocks(), lock.isWriteLocked()));
		}
		return lockDescriptions;
	}
	
	/**
	 * Package-private so ImageWriteLockEscalationHelper can hand the underlying registry to the
	 * shared escalation logic.
	 */
	static ResourceLockRegistry<String> getInstance() { 
		return INSTANCE;
	}
	
}
