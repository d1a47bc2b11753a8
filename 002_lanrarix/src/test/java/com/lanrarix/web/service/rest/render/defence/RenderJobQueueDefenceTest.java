/*
 * Checks the render queue defence for each account environment. With a queue limit of 2 and a
 * parallel limit of 1, a second render blocks until the first is cleaned up and a third is
 * refused, while another environment is unaffected. With a short queue expiry, a render that
 * waited too long is refused but a later one passes. Each scenario runs through StaticsIsolation
 * so that its settings load fresh. The test methods only start the scenarios and rely on failures
 * inside them being rethrown.
 */
package com.lanrarix.web.service.rest.render.defence;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironmentPerformanceProfile;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.render.RenderJobQueueDefenceResult;
import com.lanrarix.web.service.util.StaticsIsolation;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The render queue defence reads its limits once, when it loads; each scenario runs in a class
 * loader of its own with the settings it needs.
 */
class RenderJobQueueDefenceTest {

    /**
     * Builds an environment whose id also makes its name fields distinct; only the two limits vary
     * between scenarios, and every other field is fixed.
     */
    private static AccountEnvironment env(long id, Integer maxQueued, Integer maxParallel) {
        return new AccountEnvironment(id, 1, "p" + id, "env" + id, new Date(), false, null, null, false, false,
                maxQueued, maxParallel, 0, false, null, AccountEnvironmentPerformanceProfile.PRODUCTION, null, 0);
    }

    @Test
    void rendersPastTheParallelLimitWaitAndPastTheQueueLimitAreRejected() throws Throwable {
        StaticsIsolation.run(LimitsScenario.class);
    }

    @Test
    void aRenderWaitingPastTheQueueExpiryIsRejected() throws Throwable {
        // The scenario joins the late render's code and the fresh render's code with " then ", so
        // one string checks both outcomes.
        assertEquals("3006 then null", StaticsIsolation.run(ExpiryScenario.class));
    }

    public static class LimitsScenario {
        public static Object run() throws Exception {
            ServiceProperties.initOffline();
            // Created after initOffline so that it reads the settings just loaded in this class
            // loader.
            RenderJobQueueDefence defence = new RenderJobQueueDefence();
            AccountEnvironment env = env(9001, 2, 1);
            // One extra thread holds the render that must block, while this thread makes the calls
            // that must return at once.
            ExecutorService pool = Executors.newSingleThreadExecutor();
            try {
                RenderJobQueueDefenceResult first = defence.runQueueDefence(env, "test");
                assertNull(first.getFailErrorCode());

                Future<RenderJobQueueDefenceResult> second = pool.submit(() -> defence.runQueueDefence(env, "test"));
                // Gives the pooled call time to reach the defence; had it not been made to wait,
                // it would have returned by now.
                Thread.sleep(150);
                assertFalse(second.isDone(), "second render waits for the running one");

                // This is the third render for environment 9001, with one running and one waiting,
                // and it is expected to fail at once with 3005 instead of blocking.
                RenderJobQueueDefenceResult third = defence.runQueueDefence(env, "test");
                assertEquals("3005", third.getFailErrorCode());

                // another environment is not held up
                RenderJobQueueDefenceResult other = defence.runQueueDefence(env(9002, 2, 1), "test");
                assertNull(other.getFailErrorCode());
                defence.cleanup(other);

                // Releasing the first render lets the waiting one proceed; the timeout turns a
                // hang into a test failure.
                defence.cleanup(first);
                RenderJobQueueDefenceResult secondResult = second.get(5, TimeUnit.SECONDS);
                assertNull(secondResult.getFailErrorCode());
                defence.cleanup(secondResult);
                return null;
            } finally {
                // Interrupts the waiting render if an assertion fails before it was released.
                pool.shutdownNow();
            }
        }
    }

    public static class ExpiryScenario {
        /** @return the code of a render that waited past the expiry, then of a fresh render */
        public static Object run() throws Exception {
            // The 300 ms expiry is shorter than the 500 ms sleep below, so the second render has
            // waited past it when the first is released.
            ServiceProperties.initOffline(new String[][] {{"render.queue.queueExpiryMs", "300"}});
            RenderJobQueueDefence defence = new RenderJobQueueDefence();
            AccountEnvironment env = env(9003, 5, 1);
            ExecutorService pool = Executors.newSingleThreadExecutor();
            try {
                RenderJobQueueDefenceResult first = defence.runQueueDefence(env, "test");
                Future<RenderJobQueueDefenceResult> second = pool.submit(() -> defence.runQueueDefence(env, "test"));
                Thread.sleep(500);
                defence.cleanup(first);
                RenderJobQueueDefenceResult late = second.get(5, TimeUnit.SECONDS);
                // The late result is cleaned up before the fresh call, which the test expects to
                // succeed with no code.
                defence.cleanup(late);
                RenderJobQueueDefenceResult fresh = defence.runQueueDefence(env, "test");
                defence.cleanup(fresh);
                return late.getFailErrorCode() + " then " + fresh.getFailErrorCode();
            } finally {
                pool.shutdownNow();
            }
        }
    }
}
