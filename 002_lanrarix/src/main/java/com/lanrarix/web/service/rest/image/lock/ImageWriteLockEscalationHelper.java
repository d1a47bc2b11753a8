package com.lanrarix.web.service.rest.image.lock;

import com.lanrarix.web.service.util.lock.ResourceLock;
import com.lanrarix.web.service.util.lock.ResourceLockException;
import com.lanrarix.web.service.util.lock.ResourceLockTimeoutException;
import com.lanrarix.web.service.util.lock.ResourceWriteLockEscalationHelper;

/**
 * Use when a write is required on an image, mainly for image upload/save, and where the code
 * needs to escalate from a read lock to a write lock. 
 * i.e. you have a read lock but can discover when the operation starts that a write needs to
 * happen, so you can't grab a write lock up front.
 * 
 * Usage:<pre>
 * ImageWriteLockEscalationHelper h = null;
 * try {
 *     h = ImageWriteLockEscalationHelper.writeLock(path, timeout); 
 *    ... DO WORK THAT MIGHT NEED WRITE LOCK
 *    if (h!= null) {  // a no-op when disabled
 *        h.conditionallyAcquireWriteLock();  // does nothing if not needed
 *    }
 *    ... DO WORK THAT MIGHT CHANGE FILES ON DISK
 * }finally{
 *    ImageWriteLockEscalationHelper.cleanup(h);
 * }
 * </pre>
 *
 */
public class ImageWriteLockEscalationHelper extends ResourceWriteLockEscalationHelper<String> {

	/**
	 * Built only through the factory in writeLock; the arguments pass straight to the base class.
	 */
	public ImageWriteLockEscalationHelper(ResourceLock<String> lock, int readLockCount, long lockTimeout) {
		super(lock, readLockCount, lockTimeout);
	} 
	
	/**
	 * Be sure to call cleanup(returned object) as part of a finally block.
	 * @return An escalation helper 'handle' or null when locking is disabled
	 * @throws ResourceLockException if something else goes wrong.
	 */
	public static ImageWriteLockEscalationHelper writeLock(String path) throws ResourceLockException {
		// Waits up to the registry's default maximum for the lock.
		return writeLock(path, ImageLockRegistry.getDefaultMaxWaitForLocksMillis());
	}
	
	/**
	 * Be sure to call cleanup(returned object) as part of a finally block.
	 * @return An escalation helper 'handle' or null when locking is disabled 
	 * @throws ResourceLockException if something else goes wrong.
	 */
	public static ImageWriteLockEscalationHelper writeLock(String path, long maxWaitMs) throws ResourceLockTimeoutException, ResourceLockException { 
		// The registry is not touched at all when locking is disabled.
		if (!ImageLockRegistry.isSystemEnabled()) {
			return null;
		}
		// The factory lets the generic base create image-specific helpers, which makes the cast of
		// its result below hold.
		ResourceWriteLockEscalationInstanceFactory<String> helperFactory =  new ResourceWriteLockEscalationInstanceFactory<String>() {
			@Override
			public ResourceWriteLockEscalationHelper<String> create(ResourceLock<String> lock, int readLockCount, long lockTimeout) {
				return new ImageWriteLockEscalationHelper(lock, readLockCount, lockTimeout);
			}
		};
		
		// Uses the image registry, so these helpers share the same per-path locks as ImageLock's
		// static methods.
		return (ImageWriteLockEscalationHelper) ResourceWriteLockEscalationHelper.writeLock(ImageLockRegistry.getInstance(), path, helperFactory, maxWaitMs);
	}	
	

	
	

}
