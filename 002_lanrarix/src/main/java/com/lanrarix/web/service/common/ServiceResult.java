/*
 * The base of every service request outcome: the request id, page count and measured duration,
 * plus webhook results that can be attached after construction. Subclasses tell success from
 * failure, expose the rendered file and pickup links, and build the HTTP response, JSON or XML.
 * They also release their files in cleanup. The static helpers let callers clean up or test for
 * failure when they may hold null.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.web.service.rest.NestedDetails;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResults;

import java.io.File;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Outcome of a service request (a render, one of its parts, or its delivery), turned into the
 * HTTP response by the resource.
 */
public abstract class ServiceResult {

    protected final String requestId;
    private final int pageCount;
    /**
     * This field is mutable and is set through the package-private setDuration. doRender sets it
     * once the render returns.
     */
    private long duration;
    /**
     * Webhook results can be replaced after construction through setWebHookResults.
     */
    protected RenderWebHookResults webHookResults;

    protected ServiceResult(String requestId, int pageCount, RenderWebHookResults webHookResults) {
        this.requestId = requestId;
        this.pageCount = pageCount;
        this.webHookResults = webHookResults;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * @return the time the render took in milliseconds (0 when not measured)
     */
    public long getDuration() {
        return duration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    public RenderWebHookResults getWebHookResults() {
        return webHookResults;
    }

    public void setWebHookResults(RenderWebHookResults webHookResults) {
        this.webHookResults = webHookResults;
    }

    public abstract boolean hasFailed();

    public abstract File getRenderedFile();

    public abstract String getRenderedFileName();

    public abstract NestedDetails getPickupDocuments();

    public abstract List<PickupResult> getPickupDocumentsRaw();

    public abstract boolean getDocumentErrorsDetected();

    public abstract void addHeaders(Response.ResponseBuilder response);

    public abstract Response toResponse(boolean respondInJson, AccountEnvironment accountEnv,
            AccountEnvironmentError.ApplicationArea appArea, String uniqueId, String[][] headers);

    public abstract String toJSONString();

    public abstract String toXMLString();

    /**
     * Releases the files the result holds.
     */
    public abstract void cleanup();

    /**
     * The error accessors default to no exception, no message and not a client error, which is the
     * base answer for a result without an error.
     */
    public Exception getErrorException() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

    public boolean isClientError() {
        return false;
    }

    /**
     * Null-safe {@link #cleanup()}.
     */
    public static void cleanup(ServiceResult result) {
        if (result != null) {
            result.cleanup();
        }
    }

    /**
     * @return false for null
     */
    public static boolean hasFailed(ServiceResult result) {
        return result != null && result.hasFailed();
    }
}
