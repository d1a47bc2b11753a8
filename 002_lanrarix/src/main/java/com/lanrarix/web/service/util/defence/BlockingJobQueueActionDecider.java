package com.lanrarix.web.service.util.defence;

/**
 * Decides what a {@link BlockingJobQueue} does with a job, from the counts of jobs with the same
 * key.
 */
public interface BlockingJobQueueActionDecider<K> {

    /**
     * @param alreadyQueued jobs with the job's key already in the queue (waiting or running)
     * @param alreadyRunning of those, the ones running
     */
    JobQueueActionDecision decideOnQueueAdd(Job<K> job, int alreadyQueued, int alreadyRunning);

    /**
     * Asked for a waiting job whenever a job leaves the queue.
     * @param alreadyRunning jobs with the job's key running
     */
    JobQueueActionDecision decideIfRunnable(Job<K> job, int alreadyRunning);
}
