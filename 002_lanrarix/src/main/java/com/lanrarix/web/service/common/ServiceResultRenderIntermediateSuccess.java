/*
 * Holds the output of a render step that succeeded but is not itself turned into a reply: the
 * rendered file and the template name. It never reports failure and has no pickup documents or
 * headers. Its response, JSON and XML forms are all null, so only getRenderResult, getTemplateName
 * and the file getters carry data. cleanup deletes the rendered file, after which the file getters
 * still return that file.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.rest.NestedDetails;

import java.io.File;
import java.util.List;

import javax.ws.rs.core.Response;

public class ServiceResultRenderIntermediateSuccess extends ServiceResult {

    private final RenderResultWithFile renderResult;
    private final String templateName;

    public ServiceResultRenderIntermediateSuccess(RenderResultWithFile renderResult, String requestId, int pageCount, String templateName) {
        // No webhook results are attached at this stage.
        super(requestId, pageCount, null);
        this.renderResult = renderResult;
        this.templateName = templateName;
    }

    @Override
    public boolean hasFailed() {
        return false;
    }

    public RenderResultWithFile getRenderResult() {
        return renderResult;
    }

    public String getTemplateName() {
        return templateName;
    }

    @Override
    public File getRenderedFile() {
        return renderResult.file;
    }

    @Override
    public String getRenderedFileName() {
        // The name comes from the file itself, not from any separate display name.
        return renderResult.file.getName();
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
    public boolean getDocumentErrorsDetected() {
        return false;
    }

    @Override
    public void addHeaders(Response.ResponseBuilder response) {
        // no headers
    }

    @Override
    public Response toResponse(boolean respondInJson, AccountEnvironment accountEnv, AccountEnvironmentError.ApplicationArea appArea, String uniqueId, String[][] headers) {
        // Produces no response; toJSONString and toXMLString likewise return null.
        return null;
    }

    @Override
    public String toJSONString() {
        return null;
    }

    @Override
    public String toXMLString() {
        return null;
    }

    @Override
    public void cleanup() {
        if (renderResult != null) {
            FileUtilities.delete(renderResult.file);
        }
    }

}
