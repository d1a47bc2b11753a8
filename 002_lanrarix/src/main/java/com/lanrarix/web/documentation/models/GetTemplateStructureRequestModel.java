/*
 * Schema for the get template structure request, used only to describe the service in the OpenAPI
 * documentation. The access key can also come as a header.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Request of the get template structure service
 */
@Schema(name = "GetTemplateStructureRequestModel", description = "Request of the get template structure service")
public class GetTemplateStructureRequestModel {
    @Schema(description = "The template name")
    public String templateName;

    @Schema(description = "The access key (or the accessKey header)")
    public String accessKey;
}
