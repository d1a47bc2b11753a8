/*
 * Immutable outcome of a render job queue check, holding the job and the decider that judged it.
 * Both constructors are private, so instances come only from pass, which leaves the failure
 * message and code null, or fail, which sets them.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.web.service.rest.render.defence.RenderJobQueueActionDecider;
import com.lanrarix.web.service.util.defence.Job;

public class RenderJobQueueDefenceResult {

	private final Job<Long> job;
	private final RenderJobQueueActionDecider jobQueueDecider;
	private final String failMsg;
	private final String failErrorCode;
	
	private RenderJobQueueDefenceResult(Job<Long> job, RenderJobQueueActionDecider jobQueueDecider) {
		this(job, jobQueueDecider, null, null);
	}
	
	private RenderJobQueueDefenceResult(Job<Long> job, RenderJobQueueActionDecider jobQueueDecider, String failMsg, String failErrorCode) {
		super();
		this.job = job;
		this.jobQueueDecider = jobQueueDecider;
		this.failMsg = failMsg;
		this.failErrorCode = failErrorCode;
	}
	
	/**
	 * The message and code are stored as given, with no null check, so a failed result may carry
	 * null values.
	 */
	public static RenderJobQueueDefenceResult fail(Job<Long> job, RenderJobQueueActionDecider jobQueueDecider, String failMsg, String failErrorCode){
		return new RenderJobQueueDefenceResult(job, jobQueueDecider, failMsg, failErrorCode);
	}
	
	public static RenderJobQueueDefenceResult pass(Job<Long> job, RenderJobQueueActionDecider jobQueueDecider){
		return new RenderJobQueueDefenceResult(job, jobQueueDecider);
	}
	
	public Job<Long> getJob(){
		return job;
	}

	public RenderJobQueueActionDecider getJobQueueDecider() {
		return jobQueueDecider;
	}

	public String getFailMsg() {
		return failMsg;
	}

	public String getFailErrorCode() {
		return failErrorCode;
	}
	
}
