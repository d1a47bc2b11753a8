/*
 * Schema for the basic status response of a request, used only for the OpenAPI documentation. It
 * carries a success flag and a short message.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Status response of a request
 */
@Schema(name = "ResponseModel", description = "Status response of a request")
public class ResponseModel {
    @Schema(description = "true when the request succeeded")
    public boolean succeeded;

    @Schema(description = "A short message describing the result")
    public String shortMsg;
}
