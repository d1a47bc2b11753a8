/*
 * Gives static, path-keyed access to shared read/write image locks: each call fetches the path's
 * ImageLock from ImageLockRegistry and forwards to the inherited ResourceLock method. Lock and
 * unlock calls return at once when the registry reports the lock system disabled, while the count
 * queries always look the lock up. Callers pair each readLock with readUnLock and each writeLock
 * with writeUnLock on the same path, and calls given no wait use the registry's default maximum
 * wait.
 */
package com.lanrarix.web.service.rest.image.lock;

import com.lanrarix.web.service.util.lock.ResourceLock;
import com.lanrarix.web.service.util.lock.ResourceLockException;
import com.lanrarix.web.service.util.lock.ResourceLockTimeoutException;

public class ImageLock extends ResourceLock<String> {
	public ImageLock(String path) {
		super(path);
	}

	/**
	 * Reads the registry's default wait at call time, so a later setDefaultMaxWaitForLockMillis
	 * changes the wait for calls made after it.
	 */
	public static void readLock(String path) throws ResourceLockTimeoutException, ResourceLockException {
		readLock(path, ImageLockRegistry.getDefaultMaxWaitForLocksMillis());
	}
	
	public static void readLock(String path, long maxWait) throws ResourceLockTimeoutException, ResourceLockException {
		if (!ImageLockRegistry.isSystemEnabled()) {
			return;
		}
		ImageLock lock = ImageLockRegistry.getLock(path);
		lock.readLock(maxWait);
	}
	
	public static void readUnLock(String path) throws ResourceLockException {
		if (!ImageLockRegistry.isSystemEnabled()) {
			return;
		}
		ImageLock lock = ImageLockRegistry.getLock(path);
		lock.readUnLock();
	}
	
	/**
	 * Unlike the lock and unlock methods, this and the other count getters skip the enabled check,
	 * so they look up the path's lock even when locking is off.
	 */
	public static int getReadLockCount(String path) {
		ImageLock lock = ImageLockRegistry.getLock(path);
		return lock.getReadLockCount();
	}
	
	public static int getReadHoldCount(String path) {
		ImageLock lock = ImageLockRegistry.getLock(path);
		return lock.getReadHoldCount();
	}
	
	public static void writeLock(String path) throws ResourceLockTimeoutException, ResourceLockException {
		writeLock(path, ImageLockRegistry.getDefaultMaxWaitForLocksMillis());
	}
	
	public static void writeLock(String path, long maxWait) throws ResourceLockTimeoutException, ResourceLockException {
		if (!ImageLockRegistry.isSystemEnabled()) {
			return;
		}
		ImageLock lock = ImageLockRegistry.getLock(path);
		lock.writeLock(maxWait);
	}
	
	public static void writeUnLock(String path) throws ResourceLockException {
		if (!ImageLockRegistry.isSystemEnabled()) {
			return;
		}
		ImageLock lock = ImageLockRegistry.getLock(path);
		lock.writeUnLock();
	}
	
	public static int getWriteHoldCount(String path) {
		ImageLock lock = ImageLockRegistry.getLock(path);
		return lock.getWriteHoldCount();
	}

	
	/**
	 * Demonstration run: a second thread takes the read lock, holds it for five seconds and
	 * releases it, while the main thread prints the counts after 500 ms and then takes its own
	 * read lock on the same path.
	 */
	public static void main(String[] args) throws Exception {

		final String path = new String("pj");
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					readLock(path);
					System.out.println("    THREAD GOT LOCK");
					Thread.sleep(5000);
					readUnLock(path);
					System.out.println("    THREAD FREED LOCK");
					Thread.sleep(5000);		
				} catch (Exception e) {					
					e.printStackTrace(); 
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
		
		Thread.sleep(500); 
		
		System.out.println("lock count:" + ImageLock.getReadLockCount(path));
		System.out.println("hold count:" + ImageLock.getReadHoldCount(path));
		
		readLock(path);

		System.out.println("grabbed read lock");
		System.out.println("lock count:" + ImageLock.getReadLockCount(path));
		System.out.println("hold count:" + ImageLock.getReadHoldCount(path));
		synchronized (t) {
			t.wait();
		}

	}


	
	
}
