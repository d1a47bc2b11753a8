/*
 * The fields are never set or read. OpenAPI tooling reads their annotations to describe the three
 * parts of the form.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Multipart request of the convert service
 */
@Schema(name = "ConvertRequestModel", description = "Multipart request of the convert service")
public class ConvertRequestModel {
    /**
     * In OpenAPI, a string with binary format is shown as a file upload.
     */
    @Schema(description = "The file to convert", type = "string", format = "binary")
    public String file;

    @Schema(description = "The output file name; its extension gives the output format")
    public String outputName;

    @Schema(description = "The access key (or the accessKey header)")
    public String accessKey;
}
