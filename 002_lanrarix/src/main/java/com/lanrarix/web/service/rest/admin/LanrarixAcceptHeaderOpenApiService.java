/*
 * Serves the public OpenAPI document at one path in JSON or YAML. JAX-RS picks the method by
 * matching the request's Accept header against each @Produces, and both methods delegate to the
 * shared public resource.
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/openapi")
@LanrarixRestService(AccountEnvironmentError.ApplicationArea.OPEN_API_ACCEPT_HEADER)
public class LanrarixAcceptHeaderOpenApiService {

   @Context
   ServletConfig config;
   @Context
   Application app;

   /**
    * hidden = true keeps this endpoint out of the document it serves.
    */
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(hidden = true)
   public Response getOpenApiJson(@Context HttpHeaders headers, @Context UriInfo uriInfo) throws Exception {
      return LanrarixBaseOpenApiResource.get().getOpenApi(headers, config, app, uriInfo, "json");
   }

   /**
    * Chosen for an Accept of application/yaml; the returned Response sets that same content type.
    */
   @GET
   @Produces("application/yaml")
   @Operation(hidden = true)
   public Response getOpenApiYaml(@Context HttpHeaders headers, @Context UriInfo uriInfo) throws Exception {
      return LanrarixBaseOpenApiResource.get().getOpenApi(headers, config, app, uriInfo, "yaml");
   }
}
