/*
 * Schema for the get template structure response, used only for the OpenAPI documentation. Its
 * fields are typed loosely as a list of plain objects.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Response of the get template structure service
 */
@Schema(name = "GetTemplateStructureResponseModel", description = "Response of the get template structure service")
public class GetTemplateStructureResponseModel {
    @Schema(description = "true when the request succeeded")
    public boolean succeeded;

    @Schema(description = "The fields of the template")
    public java.util.List<Object> templateStructure;
}
