package com.lanrarix.web.service.util.defence;

/**
 * A job in a {@link BlockingJobQueue}. Jobs with equal keys count against the same limits; each
 * Job instance is a separate entry.
 */
public class Job<K> {

    private final K key;

    public Job(K key) {
        this.key = key;
    }

    public K getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Job[" + key + "]";
    }
}
