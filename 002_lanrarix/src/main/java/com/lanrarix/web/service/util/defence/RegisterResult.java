/*
 * What BlockingJobQueue.add hands back, built only by the queue in this package. For an immediate
 * rejection the counts are taken before the job is added, so it is not among them. Otherwise they
 * are taken again after the wait, and an admitted job counts itself.
 */
package com.lanrarix.web.service.util.defence;

/**
 * Outcome of {@link BlockingJobQueue#add}: the counts of jobs with the job's key when it was
 * admitted or rejected, and the rejection if any.
 */
public class RegisterResult {

    /**
     * Jobs with the same key, waiting or running. For example, three such jobs with one running
     * give 3 here and 1 below.
     */
    private final int matchingJobCount;
    /**
     * The running subset of matchingJobCount.
     */
    private final int matchingJobCountInRunState;
    private final boolean rejected;
    private final String rejectionMessage;
    private final String rejectionErrorCode;

    RegisterResult(int matchingJobCount, int matchingJobCountInRunState, boolean rejected,
                   String rejectionMessage, String rejectionErrorCode) {
        this.matchingJobCount = matchingJobCount;
        this.matchingJobCountInRunState = matchingJobCountInRunState;
        this.rejected = rejected;
        this.rejectionMessage = rejectionMessage;
        this.rejectionErrorCode = rejectionErrorCode;
    }

    public int getMatchingJobCount() {
        return matchingJobCount;
    }

    public int getMatchingJobCountInRunState() {
        return matchingJobCountInRunState;
    }

    public boolean isRejected() {
        return rejected;
    }

    public String getRejectionMessage() {
        return rejectionMessage;
    }

    public String getRejectionErrorCode() {
        return rejectionErrorCode;
    }
}
