package com.lanrarix.web.service.rest.render.defence;

import com.lanrarix.web.service.util.defence.BlockingJobQueueActionDecider;
import com.lanrarix.web.service.util.defence.Job;
import com.lanrarix.web.service.util.defence.JobQueueActionDecision;

/**
 * A JobQueue 'action decider' that uses number of queued and number of running
 * jobs for the key to decide whether to allow jobs.
 *
 * Uses two separate values for the queued and the parallel (running) limits.
 */

public class RenderJobQueueActionDecider implements BlockingJobQueueActionDecider<Long> {

    private final int maxQueuedJobsForUser;
    private final int maxRunningJobsForUser;



    public RenderJobQueueActionDecider(int maxQueuedJobsForUser, int maxRunningJobsForUser) {
        this.maxQueuedJobsForUser = maxQueuedJobsForUser;
        this.maxRunningJobsForUser = maxRunningJobsForUser;
    }

    @Override
    public JobQueueActionDecision decideOnQueueAdd(Job<Long> job, int alreadyQueued, int alreadyRunning) {
        // The queued limit is checked first. At that limit the job is rejected even if a run slot
        // is free. With limits 20/3: 20 queued rejects; 10 queued with 3 running waits; 10 queued
        // with 2 running runs.
        if (alreadyQueued >= maxQueuedJobsForUser) {
            return JobQueueActionDecision
                    .reject("You have too many renders already queued on this server (" + alreadyQueued + ")",
                            "3005");
        } else if (alreadyRunning >= maxRunningJobsForUser) {
            return JobQueueActionDecision.makeWait();
        } else {
            return JobQueueActionDecision.run();
        }
    }

    @Override
    public JobQueueActionDecision decideIfRunnable(Job<Long> newJob, int alreadyRunning) {
        // Only the running limit is applied here; the queued count is not consulted.
        if (alreadyRunning < maxRunningJobsForUser) {
            return JobQueueActionDecision.run();
        } else {
            return JobQueueActionDecision.makeWait();
        }
    }
}
