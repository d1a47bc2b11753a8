/*
 * The fields stay unused at runtime. Their annotations describe three request values for the API
 * document.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Request of the get sample data service
 */
@Schema(name = "GetSampleDataRequestModel", description = "Request of the get sample data service")
public class GetSampleDataRequestModel {
    @Schema(description = "The template name")
    public String templateName;

    /**
     * No allowed-value list is declared, so the two formats appear only in the description.
     */
    @Schema(description = "json (default) or xml")
    public String format;

    @Schema(description = "The access key (or the accessKey header)")
    public String accessKey;
}
