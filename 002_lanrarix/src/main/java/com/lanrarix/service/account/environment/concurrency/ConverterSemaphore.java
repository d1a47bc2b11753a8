package com.lanrarix.service.account.environment.concurrency;

import java.util.concurrent.Semaphore;

/**
 * A converter permit taken by ServerContext.acquireConverter; release it once the conversion is
 * done.
 */
public class ConverterSemaphore {

    private final Semaphore semaphore;

    public ConverterSemaphore(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public void release() {
        semaphore.release();
    }
}
