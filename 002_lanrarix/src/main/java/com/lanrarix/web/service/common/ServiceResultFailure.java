/*
 * Represents a failed service call as a ServiceResult and turns it into an HTTP response, a JSON
 * string or an XML element. The constructor stores the exception, message, code and client-error
 * flag, and passes a page count of zero plus any webhook results to the base class. In toResponse,
 * hasFailed chooses between an error status and a plain OK, and hasFailed depends only on the code
 * and message. Because cleanup nulls both, a response built after cleanup is OK. No rendered file
 * or pickup documents exist, so those getters return null.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.DWSResponseBuilder;
import com.lanrarix.web.service.rest.NestedDetails;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResults;

import java.io.File;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResultFailure extends ServiceResult {

    private static final Logger LOG = LogManager.getLogger(ServiceResultFailure.class);
    /**
     * Key and attribute names that toJSONString and toXMLString use for the code and message, so
     * both formats name these fields the same way.
     */
    public static final String FIELD_ERROR_CODE = "errorCode";
    public static final String FIELD_ERROR_MESSAGE = "errorMessage";
    public static final String FIELD_ERROR_DETAILS = "errorDetails";

    private Exception errorException;
    private String errorMessage;
    private String errorCode;
    private boolean isClientError;

    public ServiceResultFailure(Exception e, String errorMessage,
            String errorCode, boolean isClientError, String requestId) {
        // Delegates with null webhook results, so toResponse later passes null to webHookResults.
        this(e, errorMessage, errorCode, isClientError, requestId, null);
    }

    public ServiceResultFailure(Exception e, String errorMessage,
            String errorCode, boolean isClientError, String requestId,
            RenderWebHookResults webHookResults) {
        // The page count is fixed at zero because nothing was rendered.
        super(requestId, 0, webHookResults);
        this.errorException = e;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.isClientError = isClientError;
    }

    @Override
    public void cleanup() {
        // no files to delete
        this.errorException = null;
        this.errorMessage = null;
        this.errorCode = null;
        this.isClientError = false;
    }

    @Override
    public File getRenderedFile() {
        return null;
    }

    @Override
    public String getRenderedFileName() {
        return null;
    }

    @Override
    public Exception getErrorException() {
        return this.errorException;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public NestedDetails getPickupDocuments() {
        return null;
    }

    @Override
    public List<PickupResult> getPickupDocumentsRaw() {
        return null;
    }

    @Override
    public boolean hasFailed() {
        // True when either the code or the message is set. An exception with both null counts as
        // not failed: new ServiceResultFailure(e, null, null, ...) makes toResponse answer 200 OK.
        return (errorCode != null) || (errorMessage != null);
    }

    @Override
    public boolean isClientError() {
        return isClientError;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(", errorCode=").append(errorCode);
        sb.append(", errorMessage=").append(errorMessage);
        sb.append(", isClientError=").append(isClientError);
        sb.append(", requestId=").append(requestId);
        sb.append(']');
        return sb.toString();
    }

    @Override
    public Response toResponse(boolean respondInJson, AccountEnvironment accountEnv, AccountEnvironmentError.ApplicationArea appArea, String uniqueId, String[][] headers) {

        DWSResponseBuilder rb;
        if (hasFailed()) {
            // Client errors map to 400 Bad Request and every other failure to 500 Internal Server
            // Error.
            Response.Status failStatus = isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            rb = DWSResponse.status(failStatus);
            rb.shortMsg(errorMessage).requestId(requestId);
            // The account environment, application area and unique id are handed to
            // recordAnyErrors only on the failure branch.
            rb.recordAnyErrors(accountEnv, appArea, uniqueId);
        } else {
            rb = DWSResponse.ok().requestId(requestId);
        }

        // Extra headers and webhook results are attached on both branches; respondInJson then
        // picks the JSON or XML body.
        rb.extraHeaders(headers);
        rb.webHookResults(webHookResults);
        return respondInJson ? rb.buildJSON() : rb.buildXML();
    }

    @Override
    public void addHeaders(Response.ResponseBuilder response) {
        // no headers
    }

    @Override
    public String toJSONString() {
        JSONObject job = new JSONObject();
        // Each put has its own try, so a failure on one key is logged and the remaining keys are
        // still added.
        try {
            // succeeded is written as the string "false", not as a JSON boolean.
            job.put("succeeded", "false");
        } catch (JSONException e) {
            LOG.error(e);
        }
        try {
            job.put(FIELD_ERROR_CODE, errorCode);
        } catch (JSONException e) {
            LOG.error(e);
        }
        try {
            job.put(FIELD_ERROR_MESSAGE, errorMessage);
        } catch (JSONException e) {
            LOG.error(e);
        }
        if (requestId != null) {
            try {
                job.put("requestId", requestId);
            } catch (JSONException e) {
                LOG.error(e);
            }
        }
        return job.toString();
    }

    @Override
    public boolean getDocumentErrorsDetected() {
        return false;
    }

    @Override
    public String toXMLString() {
        StringBuilder sb = new StringBuilder();
        // Emits one empty renderResult element whose attributes carry the outcome, such as
        // succeeded="false" errorCode="..." errorMessage="...". Each value passes through
        // escapeParsedXmlChars before it is placed inside double quotes.
        sb.append("<renderResult ");
        sb.append("succeeded=\"false\" ");
        sb.append(FIELD_ERROR_CODE).append("=\"").append(StringUtilities.escapeParsedXmlChars(errorCode)).append("\" ");
        sb.append(FIELD_ERROR_MESSAGE).append("=\"").append(StringUtilities.escapeParsedXmlChars(errorMessage)).append("\" ");
        if (requestId != null) {
            sb.append("requestId").append("=\"").append(StringUtilities.escapeParsedXmlChars(requestId)).append("\" ");
        }
        sb.append("></renderResult>");
        return sb.toString();
    }

}
