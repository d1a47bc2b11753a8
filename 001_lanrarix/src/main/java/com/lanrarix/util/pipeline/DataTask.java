package com.lanrarix.util.pipeline;

/**
 * A unit of work handed to a {@link DataWorker}. Waiters synchronize on the task and wait
 * until isComplete().
 */
public interface DataTask {

	/**
	 * Records that the task failed.
	 */
	void setFailed(String message, Throwable t);

	/**
	 * @return the failure message, or null
	 */
	String getFailureMessage();

	/**
	 * @return the failure cause, or null
	 */
	Throwable getFailureThrowable();

	/**
	 * @return true when a failure has been recorded
	 */
	boolean hasFailed();

	/**
	 * @return true once processing has ended, successfully or not
	 */
	boolean isComplete();

	/**
	 * Sets the completion flag and wakes threads waiting on this task.
	 */
	void setComplete(boolean complete);
}
