/*
 * Serves the public OpenAPI document as YAML at a fixed path, through the same shared resource as
 * the JSON endpoint.
 */
package com.lanrarix.web.service.rest.admin;

import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.web.service.rest.LanrarixRestService;

import io.swagger.v3.oas.annotations.Operation;

import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/openapi.yaml")
@LanrarixRestService(AccountEnvironmentError.ApplicationArea.OPEN_API_YAML)
public class LanrarixOpenApiYamlService {

   @Context
   ServletConfig config;
   @Context
   Application app;

   /**
    * "yaml" is the value the resource tests for, ignoring case, to choose the YAML mapper and the
    * application/yaml content type.
    */
   @GET
   @Produces("application/yaml")
   @Operation(hidden = true)
   public Response getOpenApi(@Context HttpHeaders headers, @Context UriInfo uriInfo) throws Exception {
      return LanrarixBaseOpenApiResource.get().getOpenApi(headers, config, app, uriInfo, "yaml");
   }
}
