/*
 * Schema for the status response of a render that was not streamed, used only for the OpenAPI
 * documentation. Pickup links and webhook results are typed as plain Object, so the documentation
 * shows no structure for them.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Status response of a render that was not streamed
 */
@Schema(name = "RenderResponseModel", description = "Status response of a render that was not streamed")
public class RenderResponseModel {
    @Schema(description = "true when the render succeeded")
    public boolean succeeded;

    @Schema(description = "A short message describing the result")
    public String shortMsg;

    @Schema(description = "The request id of the render")
    public String requestId;

    @Schema(description = "Links to the documents stored for pickup")
    public Object pickupDocuments;

    @Schema(description = "Results of the webhooks called")
    public Object webHooks;
}
