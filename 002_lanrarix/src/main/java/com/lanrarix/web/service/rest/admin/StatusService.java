/*
 * Answers GET and POST on /status with a JSON report of whether the converter pool can render
 * documents. Both handlers share one private builder. It reports ready with HTTP 200 when at least
 * one converter is online, and "offline" with HTTP 500 otherwise. Outside the cloud context the
 * report is replaced by a subclass that also carries the pool's group status. A
 * ConverterPoolException while reading the pool yields HTTP 500, with the exception message in the
 * body.
 */
package com.lanrarix.web.service.rest.admin;

import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.document.converter.pool.ConverterPoolGroupStatus;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.web.documentation.models.ConverterPoolGroupStatusModel;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.LanrarixRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Implements the functionality of the Status service
 *
 */
@LanrarixRestService(value=AccountEnvironmentError.ApplicationArea.STATUS, docVisibility=AccountEnvironmentError.DocumentationVisibility.PUBLIC)
@Path("/status")
@Produces(MediaType.APPLICATION_JSON)
public class StatusService  {

	/**
	 * Only the GET handler carries the OpenAPI operation description; the POST handler below
	 * returns the same response with no annotation of its own.
	 */
	@GET
	@Operation(
			summary="Status",
			description="The Status service allows monitoring systems to determine the operational status of the " +
					"system, including whether it is ready to render documents.",
			method="GET",
			tags={"Admin"},
			operationId = "status",
			responses= {
					@ApiResponse(responseCode="200", description="Request succeeded"
							, content = @Content( schema=@Schema(oneOf={StatusObject.class, StatusObjectWithDetail.class}), mediaType="application/json")
					),
					@ApiResponse(responseCode="400", description="Bad Request.")
			}
	)
    public Response statusGet(@Context HttpServletRequest request)
    {
		return getStatusResponse(request);
	}


    @POST
    public Response statusPost(@Context HttpServletRequest request)
    {
		return getStatusResponse(request);
	}

    private Response getStatusResponse(HttpServletRequest request)
    {
		try
        {
            ConverterPoolGroupStatus groupStatus = ConverterPool.getGroupStatus();

            // Build the response

            // At this stage, we don't properly weigh up the health of the pool, we just
            // will say it is OK if at least one of the members is online.
            StatusObject rObject;
            Response.ResponseBuilder responseBuilder;

            // A null group status counts the same as zero converters online. For example, 3
            // converters with 1 online is reported as ready, while 3 with 0 online is reported as
            // offline.
            if (groupStatus!=null && groupStatus.getConverterCountOnline() > 0)
            {
                rObject = new StatusObject(true, "ready");
                responseBuilder = Response.ok();
            }
            else
            {
                rObject = new StatusObject(false, "offline");
                // serverError() sets HTTP 500, yet the body still carries the status object, so a
                // monitor gets both the failing code and the message.
                responseBuilder = Response.serverError();
            }

            // bit of a hack, if we are on tornado then we want to
            // provide an indication of underlying status
            if (!WebServerContext.isCloud())
            {
                // groupStatus can be null here when the pool returned none, so the detail field
                // may be null in the offline case.
                StatusObjectWithDetail tornadoResponse = new StatusObjectWithDetail(rObject, groupStatus);
                rObject = tornadoResponse;
            }

	        return responseBuilder
	                .entity(rObject)
	                .build();
        }
        catch (ConverterPoolException e)
        {
            // This path never adds detail, even outside the cloud, and the message ends in "null"
            // when the exception has no message.
            StatusObject rObject = new StatusObject(false, "Error:"+e.getMessage());

            return Response.serverError()
                    .entity(rObject)
                    .build();
        }
	}

    /**
     * Bean with a no-argument constructor and getter/setter pairs; ready and message are the only
     * state.
     */
    @Schema(name="StatusObject", description="Status of Cloud Service")
    public static class StatusObject
    {
        @Schema(name = "ready", type="string", description="Whether the service is ready to create documents.")
        private boolean ready;

        @Schema(name = "message",  type="string", description="Message regarding service status.")
        private String message;

        public StatusObject()
        {
        }

        public StatusObject(boolean ready, String message)
        {
            this.ready = ready;
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public boolean isReady()
        {
            return ready;
        }

        public void setReady(boolean ready)
        {
            this.ready = ready;
        }
    }

    @Schema(name="StatusObjectWithDetail", description="Status of Tornado Service")
    public static class StatusObjectWithDetail extends StatusObject
    {
        private ConverterPoolGroupStatus detail;

        public StatusObjectWithDetail()
        {
        }

        /**
         * Reads baseOn's private fields directly, which Java allows between nested classes of the
         * same outer class; the detail object is stored by reference, not copied.
         */
        public StatusObjectWithDetail(StatusObject baseOn, ConverterPoolGroupStatus detail)
        {
            super(baseOn.ready, baseOn.message);
            this.detail = detail;
        }

        @Schema(name = "detail", description = "Converter Group Details.",
                implementation = ConverterPoolGroupStatusModel.class)
        public ConverterPoolGroupStatus getDetail()
        {
            return detail;
        }

        public void setDetail(ConverterPoolGroupStatus groupStatus)
        {
            this.detail = groupStatus;
        }
    }
}
