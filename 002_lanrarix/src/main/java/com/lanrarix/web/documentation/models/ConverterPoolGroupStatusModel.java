/*
 * Holds no data; only the annotations describe the pools in the API document.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: Status of the converter pools
 */
@Schema(name = "ConverterPoolGroupStatusModel", description = "Status of the converter pools")
public class ConverterPoolGroupStatusModel {
    /**
     * Declared as Object, so the schema gives the pools value no inner structure.
     */
    @Schema(description = "Status of each converter in the pools")
    public Object pools;
}
