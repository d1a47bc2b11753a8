package com.lanrarix.web.service.util.defence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Admission queue: {@link #add} asks the decider whether a job runs, waits or is rejected, and
 * blocks while it waits. When a job is removed, the waiting jobs (oldest first) are asked again
 * through {@link BlockingJobQueueActionDecider#decideIfRunnable}.
 */
public class BlockingJobQueue<K> {

    private static class Entry<K> {
        final Job<K> job;
        final BlockingJobQueueActionDecider<K> decider;
        boolean running;
        JobQueueActionDecision rejection;

        Entry(Job<K> job, BlockingJobQueueActionDecider<K> decider) {
            this.job = job;
            this.decider = decider;
        }
    }

    private final BlockingJobQueueActionDecider<K> defaultDecider;
    private final List<Entry<K>> entries = new ArrayList<Entry<K>>();

    public BlockingJobQueue(BlockingJobQueueActionDecider<K> defaultDecider) {
        this.defaultDecider = defaultDecider;
    }

    /**
     * Adds the job and returns once it may run or is rejected.
     * @param decider the limits for this job; null for the queue's default
     */
    public synchronized RegisterResult add(Job<K> job, BlockingJobQueueActionDecider<K> decider) {
        Entry<K> entry = new Entry<K>(job, decider != null ? decider : defaultDecider);
        int queued = count(job.getKey(), false);
        int running = count(job.getKey(), true);
        JobQueueActionDecision decision = entry.decider.decideOnQueueAdd(job, queued, running);
        if (decision.getAction() == JobQueueActionDecision.Action.REJECT) {
            return new RegisterResult(queued, running, true, decision.getMessage(), decision.getErrorCode());
        }
        entry.running = decision.getAction() == JobQueueActionDecision.Action.RUN;
        entries.add(entry);
        boolean interrupted = false;
        while (!entry.running && entry.rejection == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        queued = count(job.getKey(), false);
        running = count(job.getKey(), true);
        if (entry.rejection != null) {
            return new RegisterResult(queued, running, true, entry.rejection.getMessage(), entry.rejection.getErrorCode());
        }
        return new RegisterResult(queued, running, false, null, null);
    }

    /**
     * Removes the job (added with the given decider) and lets waiting jobs run where their
     * deciders allow it.
     */
    public synchronized void remove(Job<K> job, BlockingJobQueueActionDecider<K> decider) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).job == job) {
                entries.remove(i);
                break;
            }
        }
        List<Entry<K>> waiting = new ArrayList<Entry<K>>();
        for (Entry<K> e : entries) {
            if (!e.running) {
                waiting.add(e);
            }
        }
        for (Entry<K> e : waiting) {
            BlockingJobQueueActionDecider<K> d = e.decider != null ? e.decider : decider;
            JobQueueActionDecision decision = d.decideIfRunnable(e.job, count(e.job.getKey(), true));
            if (decision.getAction() == JobQueueActionDecision.Action.RUN) {
                e.running = true;
            } else if (decision.getAction() == JobQueueActionDecision.Action.REJECT) {
                e.rejection = decision;
                entries.remove(e);
            }
        }
        notifyAll();
    }

    public synchronized int getTotalQueueSize() {
        return entries.size();
    }

    private int count(K key, boolean runningOnly) {
        int n = 0;
        for (Entry<K> e : entries) {
            if (Objects.equals(e.job.getKey(), key) && (!runningOnly || e.running)) {
                n++;
            }
        }
        return n;
    }
}
