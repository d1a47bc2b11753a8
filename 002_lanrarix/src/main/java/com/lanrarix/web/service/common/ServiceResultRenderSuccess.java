/*
 * Represents a successful render and turns it into an HTTP response, response headers, or a JSON
 * or XML summary. Each file getter reads the rendered file for a stream destination from the
 * delivery document provider. Pickup documents supply name and URL entries for the body and one
 * header each. Headers are built by merging the caller's headers, the pickup URLs and the webhook
 * response headers, in that order. cleanup hands all resource release to the provider.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.DeliveryDocumentProvider;
import com.lanrarix.web.service.common.destination.DeliveryDocumentSet;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.DWSResponseBuilder;
import com.lanrarix.web.service.rest.NestedDetails;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResultRenderSuccess extends ServiceResult {

    private static final Logger log = LogManager.getLogger(ServiceResultRenderSuccess.class);

    /**
     * Source of the rendered stream file; each file getter queries it afresh.
     */
    private final DeliveryDocumentProvider ddp;
    private final List<PickupResult> pickupDocuments;
    /**
     * Reported only through getDocumentErrorsDetected; toResponse answers OK whatever its value.
     */
    private final boolean documentErrorsDetected;

    public ServiceResultRenderSuccess(DeliveryDocumentProvider ddp, String requestId, int pageCount,
            List<PickupResult> pickupDocuments, boolean documentErrorsDetected, RenderWebHookResults webHookResults) {
        super(requestId, pageCount, webHookResults);
        this.ddp = ddp;
        this.pickupDocuments = pickupDocuments;
        this.documentErrorsDetected = documentErrorsDetected;
    }

    @Override
    public boolean hasFailed() {
        return false;
    }

    @Override
    public File getRenderedFile() {
        File result = null;
        NamedFile nf = getRenderedNamedFile();
        if (nf != null) {
            result = nf.getFile();
        }
        return result;
    }

    @Override
    public String getRenderedFileName() {
        String result = null;
        NamedFile nf = getRenderedNamedFile();
        if (nf != null) {
            result = nf.getFileName();
        }
        return result;
    }

    /**
     * Returns the first file of the provider's stream delivery set, or null when the set or its
     * file list is null or empty. With two or more files the first is used and a warning is
     * logged, so [a.pdf, b.pdf] yields a.pdf.
     */
    private NamedFile getRenderedNamedFile() {
        NamedFile result = null;
        DeliveryDocumentSet docs = ddp.getStreamDeliveryDocuments();
        if (docs != null) {
            List<NamedFile> files = docs.getFiles();
            if (files != null && files.size() > 0) {
                if (files.size() > 1) {
                    log.warn("More than one file returned for stream destination");
                }
                result = files.get(0);
            }
        }
        return result;
    }

    @Override
    public void cleanup() {
        // clean up resources in the delivery document provider
        ddp.cleanup();
    }

    @Override
    public NestedDetails getPickupDocuments() {
        // Null, not an empty list, when pickupDocuments is null or empty, so the builder receives
        // null in both cases. Otherwise the result holds one name/url entry per document, in list
        // order.
        NestedDetails pickupDocumentsDetails = null;
        if (pickupDocuments != null) {
            if (!pickupDocuments.isEmpty()) {
                pickupDocumentsDetails = new NestedDetails();
                for (PickupResult pr : pickupDocuments) {
                    NestedDetails docDetails = new NestedDetails();
                    docDetails.put("name", pr.getFileName());
                    docDetails.put("url", pr.getUrl());
                    pickupDocumentsDetails.addToList(docDetails);
                }
            }
        }
        return pickupDocumentsDetails;
    }

    @Override
    public List<PickupResult> getPickupDocumentsRaw() {
        return pickupDocuments;
    }

    @Override
    public Response toResponse(boolean respondInJson, AccountEnvironment accountEnv, AccountEnvironmentError.ApplicationArea appArea, String uniqueId, String[][] headers) {

        DWSResponseBuilder rb = DWSResponse.ok().requestId(requestId).pickupDocuments(getPickupDocuments());

        // getRenderedFileName is evaluated twice, and each call queries the provider; the message
        // reads, for example, File rendered=report.pdf.
        if (getRenderedFileName() != null) {
            rb.shortMsg("File rendered=" + getRenderedFileName());
        }

        rb.webHookResults(webHookResults);

        // The caller's headers are merged here with the pickup and webhook headers, and the
        // caller's come first.
        rb.extraHeaders(getCombinedHeaders(headers));
        return respondInJson ? rb.buildJSON() : rb.buildXML();
    }

    private String[][] getCombinedHeaders(String[][] headers) {
        // Without pickup documents the caller's array is returned unchanged, possibly null, and
        // webhook response headers are then not added either.
        if (pickupDocuments == null) {
            // short cut
            return headers;
        }

        List<String[]> combined = new ArrayList<>();
        if (headers != null) {
            for (String[] h : headers) {
                combined.add(h);
            }
        }
        // Order is the caller's headers, then one X-Lanrarix-Pickup per document, then webhook
        // response headers.
        for (PickupResult pr : pickupDocuments) {
            combined.add(new String[] {"X-Lanrarix-Pickup", pr.getUrl()});
        }

        // Webhook results, or header lists, that are null are skipped.
        if (webHookResults != null && webHookResults.getWebHookResults() != null) {
            for (RenderWebHookResult whr : webHookResults.getWebHookResults()) {
                if (whr.getResponseHeaders() != null) {
                    for (WebHookDefinitionParam header : whr.getResponseHeaders()) {
                        combined.add(new String[] {header.getName(), header.getValue()});
                    }
                }
            }
        }
        // Example: one caller header, two pickup documents and one webhook header give four rows,
        // each a name/value pair.
        String[][] result = new String[combined.size()][];
        combined.toArray(result);

        return result;
    }

    @Override
    public void addHeaders(Response.ResponseBuilder response) {
        // Passing null means only pickup and webhook headers are added; the result is null when
        // there are no pickup documents, hence the check below.
        String[][] combinedHeaders = getCombinedHeaders((String[][])null);
        if (combinedHeaders != null) {
            for (int i = 0; i < combinedHeaders.length; i++) {
                // Each row holds the header name at index 0 and its value at index 1.
                response.header(combinedHeaders[i][0], combinedHeaders[i][1]);
            }
        }
    }

    @Override
    public boolean getDocumentErrorsDetected() {
        return documentErrorsDetected;
    }

    @Override
    public String toJSONString() {
        JSONObject job = new JSONObject();
        try {
            // Only the outcome and the request id are serialized; pickup documents, file names and
            // page count are left out.
            job.put("succeeded", "true");
        } catch (JSONException e) {
            log.error(e);
        }
        try {
            if (requestId != null) {
                job.put("requestId", requestId);
            }
        } catch (JSONException e) {
            log.error(e);
        }

        return job.toString();
    }

    @Override
    public String toXMLString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<renderResult ");
        sb.append("succeeded=\"true\" ");
        // The requestId attribute appears only when set, and it is escaped before being quoted.
        if (requestId != null) {
            sb.append("requestId").append("=\"").append(StringUtilities.escapeParsedXmlChars(requestId)).append("\" ");
        }
        sb.append(">");
        sb.append("</renderResult>");
        return sb.toString();
    }
}
