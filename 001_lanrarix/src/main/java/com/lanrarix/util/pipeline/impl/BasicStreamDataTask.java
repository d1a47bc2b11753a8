package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.StreamDataTask;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A basic {@link StreamDataTask}.
 */
public class BasicStreamDataTask implements StreamDataTask {

	private final InputStream inputStream;
	private final OutputStream outputStream;
	private volatile String failureMessage;
	private volatile Throwable failureThrowable;
	private boolean complete;

	/**
	 * @param inputStream the input
	 * @param outputStream the output, may be null
	 */
	public BasicStreamDataTask(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setFailed(String message, Throwable t) {
		failureMessage = message;
		failureThrowable = t;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public Throwable getFailureThrowable() {
		return failureThrowable;
	}

	/**
	 * @return true when a failure message or throwable is set
	 */
	public boolean hasFailed() {
		return failureMessage != null || failureThrowable != null;
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	/**
	 * Sets the flag and notifies all threads waiting on this task.
	 */
	public synchronized void setComplete(boolean complete) {
		this.complete = complete;
		notifyAll();
	}
}
