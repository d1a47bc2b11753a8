package com.lanrarix.service.webhook.preparation;

/**
 * Collects the outcome of a webhook invocation: the HTTP status and a message.
 */
public class WebHookResultsCollector {

	private int httpStatus;
	private String msg;

	/**
	 * Failed unless the recorded status is a 2xx one, so a collector nothing was recorded in
	 * counts as failed.
	 */
	public boolean failed() {
		return httpStatus < 200 || httpStatus >= 300;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
