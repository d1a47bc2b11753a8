/*
 * Serves the public OpenAPI document as JSON at a fixed path by delegating to the shared public
 * resource, which answers 404 when no spec is read.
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

@Path("/openapi.json")
@LanrarixRestService(AccountEnvironmentError.ApplicationArea.OPEN_API_JSON)
public class LanrarixOpenApiJsonService {

   @Context
   ServletConfig config;
   @Context
   Application app;

   /**
    * Hidden from the generated spec; passing "json" makes the resource use the JSON mapper and
    * reply as application/json.
    */
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(hidden = true)
   public Response getOpenApi(@Context HttpHeaders headers, @Context UriInfo uriInfo) throws Exception {
      return LanrarixBaseOpenApiResource.get().getOpenApi(headers, config, app, uriInfo, "json");
   }
}
