/*
 * Checks ImageLock's shared read locks, writer timeouts, escalation from read holds to a write
 * hold with ImageWriteLockEscalationHelper, and the registry's cleanup of idle locks. Contention
 * needs a second thread, so the competing locker runs through onOtherThread while the test thread
 * keeps its locks. Each test uses its own path under lock-test/ so the static registry does not
 * mix their locks.
 */
package com.lanrarix.web.service.rest.image.lock;

import com.lanrarix.web.service.util.lock.ResourceLockException;
import com.lanrarix.web.service.util.lock.ResourceLockTimeoutException;
import org.junit.jupiter.api.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageLockTest {

    /** Runs the task on another thread and waits for it. */
    private static <T> T onOtherThread(java.util.concurrent.Callable<T> task) throws Exception {
        // A fresh single-thread executor per call; the 10-second wait bounds a hung task and
        // shutdownNow in finally stops its thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            return pool.submit(task).get(10, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void readLocksAreSharedAndKeepWritersOutUntilTimeout() throws Exception {
        String path = "lock-test/shared.png";
        ImageLock.readLock(path, 100);
        try {
            // a second reader gets in at once
            onOtherThread(() -> { ImageLock.readLock(path, 100); ImageLock.readUnLock(path); return null; });
            // Only the test thread's read lock remains, the other reader having released its own.
            assertEquals(1, ImageLock.getReadLockCount(path));

            ResourceLockTimeoutException e = onOtherThread(() ->
                    assertThrows(ResourceLockTimeoutException.class, () -> ImageLock.writeLock(path, 100)));
            // The writer, blocked by the held read lock, gives up after its wait of 100 and the
            // exception reports a timeout.
            assertTrue(e.isTimeout());
        } finally {
            ImageLock.readUnLock(path);
        }
        // Once its read lock is released, a further unlock by this thread is an error; afterwards
        // a writer on another thread gets in.
        assertThrows(ResourceLockException.class, () -> ImageLock.readUnLock(path));
        onOtherThread(() -> { ImageLock.writeLock(path, 100); ImageLock.writeUnLock(path); return null; });
    }

    @Test
    void escalationSwapsTheThreadsReadHoldsForTheWriteLockAndBack() throws Exception {
        String path = "lock-test/escalate.png";
        ImageLock.readLock(path, 100);
        ImageLock.readLock(path, 100);
        // Escalation gives up the thread's two read holds and takes the write hold, so a reader on
        // another thread now times out.
        ImageWriteLockEscalationHelper helper = ImageWriteLockEscalationHelper.writeLock(path, 100);
        assertEquals(0, ImageLock.getReadHoldCount(path));
        assertEquals(1, ImageLock.getWriteHoldCount(path));
        onOtherThread(() -> assertThrows(ResourceLockTimeoutException.class, () -> ImageLock.readLock(path, 100)));

        // revert gives back the write hold and restores both read holds, which the two unlocks
        // below release.
        helper.revert();
        assertEquals(2, ImageLock.getReadHoldCount(path));
        assertEquals(0, ImageLock.getWriteHoldCount(path));
        ImageLock.readUnLock(path);
        ImageLock.readUnLock(path);
    }

    @Test
    void unusedOldLocksAreDroppedFromTheRegistry() throws Exception {
        ImageLock.readLock("lock-test/held.png", 100);
        // getLock registers the path without locking it, giving an entry with no holder.
        ImageLockRegistry.getLock("lock-test/idle.png");
        // With a time just past now, the test expects the entry with no holder to go and the held
        // one to stay with its single reader.
        ImageLockRegistry.cleanupOldLocks(System.currentTimeMillis() + 1);
        assertTrue(ImageLockRegistry.getRegistry().stream().noneMatch(d -> d.getResource().equals("lock-test/idle.png")));
        assertTrue(ImageLockRegistry.getRegistry().stream().anyMatch(d -> d.getResource().equals("lock-test/held.png")
                && d.getCurrentReadLocks() == 1));
        ImageLock.readUnLock("lock-test/held.png");
    }
}
