package com.lanrarix.web.service.rest.render.webhook;

import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable result for one web hook call. The factories set the common fields, and the response
 * lists are filled later.
 */
public class RenderWebHookResult {
    
    /**
     * The web hook which was invoked
     */
    private String name;
    
    /**
     * Whether the invocation succeeded
     */
    private boolean succeeded;
    
    /**
     * Status code message (error message)
     */
    private String msg;
    
    /**
     * Typical values are 200 success, 404 not found, etc
     */
    private int statusCode;

    /**
     * Start/end time of processing this web hook (millisec)
     */
    private long startTime,
                 endTime;
    
    /**
     * The response entity provided as the payload data returned
     * by the web hook.
     */
    private List<WebHookDefinitionParam> responseParams;
    
    /**
     * Response HTTP headers
     */
    private List<WebHookDefinitionParam> responseHeaders;

    /**
     * Creates a "Successful" web hook result
     */
    public static RenderWebHookResult succeeded(String name, long startTime, long endTime) {
        RenderWebHookResult result = new RenderWebHookResult();
        result.setName(name);
        result.setSucceeded(true);
        // A success always records status 200, whatever code the hook actually returned.
        result.setStatusCode(200);
        result.setMsg("successful invocation");
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        return result;
    }

    /**
     * Creates a "Failed" web hook result
     */
    public static RenderWebHookResult failed(String name, int statusCode, String msg, long startTime, long endTime) {
        // Status code and message come from the caller. Response lists stay null in both
        // factories.
        RenderWebHookResult result = new RenderWebHookResult();
        result.setName(name);
        result.setSucceeded(false);
        result.setStatusCode(statusCode);
        result.setMsg(msg);
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        return result;
    }
    
    /**
     * The web hook name
     */
    public String getName() {
        return name;
    }

    /**
     * The web hook name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Did invocation succeed?
     */
    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Did invocation succeed?
     */
    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    /**
     * Success/failure message
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Success/failure message
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * HTTP status code Typical values are 200 success, 404 not found, etc
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * HTTP status code Typical values are 200 success, 404 not found, etc
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The payload data returned by the web hook.
     * @return Can be null.
     */
    public List<WebHookDefinitionParam> getResponseParams() {
        // Stays null until addResponseParam or setResponseParams is called.
        return responseParams;
    }

    /**
     * The payload data returned by the web hook.
     */
    public void setResponseParams(List<WebHookDefinitionParam> responseParams) {
        // The list is stored as given, so later changes made by the caller show through.
        this.responseParams = responseParams;
    }
    
    /**
     * Appends the provided parameter name/value to the list of response params.
     * Useful as an incremental builder of the list content as parameters are discovered.
     */
    public void addResponseParam(String key, String value) {
        // Created lazily, so results with no payload keep a null list.
        if (responseParams==null) {
            responseParams = new ArrayList<>();
        }
        
        responseParams.add( new WebHookDefinitionParam(key, value) );
    }
    
    /**
     * HTTP headers from response
     */
    public List<WebHookDefinitionParam> getResponseHeaders() {
        // Null until a header is added or a list is set.
        return responseHeaders;
    }

    /**
     * HTTP headers from response
     */
    public void setResponseHeaders(List<WebHookDefinitionParam> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * Appends the provided parameter name/value to the list of response HTTP headers.
     * Useful as an incremental builder of the list content as parameters are discovered.
     */
    public void addResponseHeader(String key, String value) {
        // Same lazy creation as the params list.
        if (responseHeaders==null) {
            responseHeaders = new ArrayList<>();
        }
        
        responseHeaders.add( new WebHookDefinitionParam(key, value) );
    }

    /**
     * Start processing time (epoch millisec)
     */
    public long getStartTime() {
        // Duration is endTime minus startTime; for example, 1500 − 1000 = 500 ms.
        return startTime;
    }

    /**
     * Start processing time (epoch millisec)
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * End processing time (epoch millisec)
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * End processing time (epoch millisec)
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

}
