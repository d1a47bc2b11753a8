package com.lanrarix.web.service.rest.render.defence;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.render.RenderJobQueueDefenceResult;
import com.lanrarix.web.service.util.defence.BlockingJobQueue;
import com.lanrarix.web.service.util.defence.Job;
import com.lanrarix.web.service.util.defence.RegisterResult;

/**
 * Render service defence against too many concurrent renders or attempted renders per account per server.
 *
 * Two values are monitored for a given accountEnvironmentId:
 * <ul>
 *     <li>number of 'queued' jobs</li>
 *     <li>number of 'running' jobs</li>
 * </ul>
 *
 * Definitions:
 * <ul>
 *     <li><b>queued </b> - the number of requests 'in the tube' - either waiting for a permit to execute or actually executing</li>
 *     <li><b>running </b> - the number of requests actively making use of the server's rendering resources</li>
 * </ul>
 * Per account environment limits for 'running' and 'queued' can be modified. Failure to adhere to these limits
 * initially results in requests being placed in the render request queue and, upon exceeding that limit, a
 * failure response.
 */

public class RenderJobQueueDefence {

    private static final Logger log = LogManager
                    .getLogger(RenderJobQueueDefence.class);

    /**
     * These limits are read once, when the class loads, so property changes take effect only when
     * it is next loaded.
     */
    private static final int JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_PROD =
                    ServiceProperties.getInt("render.queue.perServer.env.prod.queuedRendersMax", 20);

    private static final int JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_PROD =
                    ServiceProperties.getInt("render.queue.perServer.env.prod.parallelRendersMax", 3);

    private static final int JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_DEV =
                    ServiceProperties.getInt("render.queue.perServer.env.dev.queuedRendersMax", 5);

    private static final int JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_DEV =
                    ServiceProperties.getInt("render.queue.perServer.env.dev.parallelRendersMax", 1);

    /**
     * 120000 ms is two minutes.
     */
    private static final long JOB_QUEUE_MAX_WAIT_IN_QUEUE =
                    ServiceProperties.getLong("render.queue.queueExpiryMs", 120000);

    /**
     * When this is false, all three fields stay null and runQueueDefence returns null; cleanup
     * treats null as nothing to remove.
     */
    private static final boolean JOB_QUEUE_DEFENCE_ENABLED =
                    ServiceProperties.getBoolean("render.queue.defence.enabled", Boolean.TRUE);

    private final RenderJobQueueActionDecider defaultJobQueueDecider;
    private final RenderJobQueueActionDecider defaultJobQueueDeciderDevAccounts;
    private final BlockingJobQueue<Long> jobBlockingQueue;

    public RenderJobQueueDefence() {
        if (JOB_QUEUE_DEFENCE_ENABLED) {
            defaultJobQueueDecider = new RenderJobQueueActionDecider(
                            JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_PROD,
                            JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_PROD);
            defaultJobQueueDeciderDevAccounts = new RenderJobQueueActionDecider(
                            JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_DEV,
                            JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_DEV);
            jobBlockingQueue =  new BlockingJobQueue<Long>(defaultJobQueueDecider);
            log.info("Render queue defence enabled (defMaxQ="+JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_PROD+
                    ", defMaxParallel="+JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_PROD+
                    ", devAcctMaxQ="+JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_DEV+
                    ", devAcctMaxParallel="+JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_DEV);
        } else {
            log.info("Render queue defence disabled");
            defaultJobQueueDecider = null;
            defaultJobQueueDeciderDevAccounts = null;
            jobBlockingQueue = null;
        }
    }

    /**
     * Initial processing - check for queue limit violation and pass/fail report.
     *
     * @param accountEnv the account environment
     * @param serverName server id
     */
    public RenderJobQueueDefenceResult runQueueDefence(AccountEnvironment accountEnv,
                                                       String serverName) {

        if (!JOB_QUEUE_DEFENCE_ENABLED) {
            // A null result means the defence is disabled. Callers still hand it to cleanup, which
            // ignores it.
            return null;
        }

        RenderJobQueueActionDecider jobQDecider = defaultJobQueueDecider;
        Integer overrideMaxParallel = accountEnv.getRenderQueueOverrideMaxPerServerParallel();
        Integer overrideMaxQueued = accountEnv.getRenderQueueOverrideMaxPerServerQueued();

        // see if this account environment has an override or is a 'dev' (perf) account with custom defaults
        if (overrideMaxParallel == null && overrideMaxQueued == null) {
            if (accountEnv.getPerformanceProfile().isLow()) {
                jobQDecider = defaultJobQueueDeciderDevAccounts;
            }
        } else {
            // A single override still gets its own decider, and the limit it lacks falls back to
            // the profile default. A low profile with only a parallel override of 4 gives 5 queued
            // and 4 parallel.
            int maxQueued;
            if (overrideMaxQueued != null) {
                maxQueued = overrideMaxQueued.intValue();
            } else {
                maxQueued = accountEnv.getPerformanceProfile().isLow() ?
                                            JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_DEV :
                                            JOB_QUEUE_DEFAULT_MAX_QUEUED_PER_ENV_PROD;
            }
            int maxConcurrent;
            if (overrideMaxParallel != null) {
                maxConcurrent = overrideMaxParallel.intValue();
            } else {
                maxConcurrent = accountEnv.getPerformanceProfile().isLow() ?
                                            JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_DEV :
                                            JOB_QUEUE_DEFAULT_MAX_PARALLEL_PER_ENV_PROD;
            }
            // This decider is built per request, so it is carried in the result for cleanup to
            // pass back to remove.
            jobQDecider = new RenderJobQueueActionDecider(maxQueued, maxConcurrent);
        }

        // Jobs are keyed by account environment id, so the limits apply per environment on this
        // server only.
        Job<Long> job = new Job<Long>(accountEnv.getId());
        // Wait time is measured across add, so it includes any time spent waiting for a run slot.
        long startTime = System.currentTimeMillis();
        RegisterResult result = jobBlockingQueue.add(job, jobQDecider);

        // Watermarks are recorded before the rejection check, so rejected attempts raise them too.
        // The all-environments size is stored under the dummy environment.
        StatsManager.setValueHighWatermark(accountEnv, Stat.dynamicStat(Stat.RENDER_QUEUE_COUNT_MAX, serverName), result.getMatchingJobCount());
        StatsManager.setValueHighWatermark(accountEnv, Stat.dynamicStat(Stat.RENDER_QUEUE_RUNNING_MAX, serverName), result.getMatchingJobCountInRunState());
        StatsManager.setValueHighWatermark(AccountEnvironment.DUMMY_ACCOUNT_ENV, Stat.dynamicStat(Stat.RENDER_QUEUE_COUNT_ALL_ENVS_MAX, serverName),
                jobBlockingQueue.getTotalQueueSize());

        if (result.isRejected()) {
            // Only nonPrivateMsg goes into the result; the account environment id appears only in
            // the log.
            String nonPrivateMsg = "Render rejected: " + result.getRejectionMessage();
            String privateMsg = nonPrivateMsg + " accountEnvId=\""+accountEnv.getId();
            log.info(privateMsg);
            StatsManager.setValueAddDelta(accountEnv, Stat.dynamicStat(Stat.RENDER_QUEUE_REJECTED_COUNT, serverName), 1);
            return RenderJobQueueDefenceResult.fail(job, jobQDecider, nonPrivateMsg, result.getRejectionErrorCode());
        } else {
            long waitTimeMs = System.currentTimeMillis() - startTime;
            StatsManager.setValueHighWatermark(accountEnv, Stat.dynamicStat(Stat.RENDER_QUEUE_WAIT_MS_MAX, serverName), waitTimeMs);
            // A job that waited past the expiry is failed with "3006" even though it was admitted.
            // The result still carries the job, so cleanup removes it.
            if (waitTimeMs >= JOB_QUEUE_MAX_WAIT_IN_QUEUE) {
                String msg = "Render rejected: spent too long in queue";
                log.info(msg);
                StatsManager.setValueAddDelta(accountEnv, Stat.dynamicStat(Stat.RENDER_QUEUE_WAIT_TOO_LONG_COUNT, serverName), 1);
                return RenderJobQueueDefenceResult.fail(job, jobQDecider, msg, "3006");
            } else {
                return RenderJobQueueDefenceResult.pass(job,jobQDecider);
            }
        }
    }

    /**
     * Final processing, called when job has failed or completed. Ie. in a 'finally' clause.
     */
    public void cleanup(RenderJobQueueDefenceResult result) {
        if (result != null) {
            // The job is removed with the same decider it was added with, which may be the
            // per-request one.
            jobBlockingQueue.remove(result.getJob(), result.getJobQueueDecider());
        } // else the defence was not enabled - this should have been no-op
    }
}
