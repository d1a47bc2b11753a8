/*
 * Schema for the get sample data response, used only to describe the service in the generated
 * OpenAPI documentation. The annotations give the field meanings.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Response of the get sample data service
 */
@Schema(name = "GetSampleDataResponseModel", description = "Response of the get sample data service")
public class GetSampleDataResponseModel {
    @Schema(description = "true when the request succeeded")
    public boolean succeeded;

    @Schema(description = "Sample data for the template as JSON or XML text")
    public String templateSampleData;
}
