package com.lanrarix.web.service.rest.admin;

import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.web.service.rest.LanrarixRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 *
 * Ping Service
 *
 * The ping service provides a direct check that the Lanrarix
 * Cloud services are online and there is at least one Lanrarix server listening.
 * This is useful for diagnostics and for monitoring purposes.
 *
 * The response is empty, and the http response code “200” is the success indicator.
 *
 */
@LanrarixRestService(value = AccountEnvironmentError.ApplicationArea.PING, docVisibility = AccountEnvironmentError.DocumentationVisibility.PUBLIC)
@Path("/ping")
@Produces(MediaType.APPLICATION_JSON)
public class PingService {

   @GET
   @Operation(
      summary = "Ping",
      description = "The ping service provides a direct check that the Lanrarix Cloud services are online and there is at least one Lanrarix server listening.  This is useful for diagnostics and for monitoring purposes.  The response is empty, and the http response code “200” is the success indicator.",
      method = "GET",
      tags = "Admin",
      responses = {
         @ApiResponse(responseCode = "200", description = "Request succeeded"),
         @ApiResponse(responseCode = "400", description = "Bad Request.")
      }
   )
   public Response pingGet(@Context HttpServletRequest request) {
      // Nothing is checked beyond reaching this method. The 200 with an empty body is the whole
      // signal.
      return Response.ok().build();
   }

   /**
    * Same empty 200 as GET. The request is not read.
    */
   @POST
   public Response pingPost(@Context HttpServletRequest request) {
      return Response.ok().build();
   }

   @HEAD
   public Response pingHead(@Context HttpServletRequest request) {
      return Response.ok().build();
   }

}
