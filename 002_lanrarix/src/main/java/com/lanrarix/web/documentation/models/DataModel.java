package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Documentation-only schema: The data that populates the document, as JSON or XML
 */
@Schema(name = "DataModel", description = "The data that populates the document, as JSON or XML")
public class DataModel {

}
