/*
 * Immutable answer a BlockingJobQueueActionDecider gives the queue: run, wait, or reject with a
 * message and an error code. Only a rejection carries text, so RUN and WAIT are shared instances,
 * and reject builds a new one on each call.
 */
package com.lanrarix.web.service.util.defence;

/**
 * Run, wait or reject (with a message and an error code).
 */
public class JobQueueActionDecision {

    /**
     * Package-private, like the getters, so only code in this package reads a decision.
     */
    enum Action { RUN, WAIT, REJECT }

    private static final JobQueueActionDecision RUN = new JobQueueActionDecision(Action.RUN, null, null);
    private static final JobQueueActionDecision WAIT = new JobQueueActionDecision(Action.WAIT, null, null);

    private final Action action;
    private final String message;
    private final String errorCode;

    private JobQueueActionDecision(Action action, String message, String errorCode) {
        this.action = action;
        this.message = message;
        this.errorCode = errorCode;
    }

    public static JobQueueActionDecision reject(String message, String errorCode) {
        return new JobQueueActionDecision(Action.REJECT, message, errorCode);
    }

    public static JobQueueActionDecision makeWait() {
        return WAIT;
    }

    public static JobQueueActionDecision run() {
        return RUN;
    }

    Action getAction() {
        return action;
    }

    String getMessage() {
        return message;
    }

    String getErrorCode() {
        return errorCode;
    }
}
