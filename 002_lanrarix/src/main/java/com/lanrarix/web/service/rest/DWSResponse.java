/*
 * Builds success and error responses for REST resource methods. Each factory starts a
 * DWSResponseBuilder from a status. The two kinds of error shortcut add a fixed short message,
 * pass the caller's access key or account environment with the application area to
 * recordAnyErrors, and build a JSON response with status 400. The oversized-payload variants also
 * read the payload size headers on the request, append the limit in megabytes to the message and
 * log the rejection.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Factory and utilities for the {@link Response} object to use for DWS resource methods 
 */
public class DWSResponse {
    private static final Logger log = LogManager.getLogger( DWSResponse.class );

    private static final String HTTPS_RQD_MESSAGE = "You must use the services over HTTPS";
    private static final String PAYLOAD_OVERSIZED_MESSAGE = "Your request is too large";
    
    public static DWSResponseBuilder status(Response.Status status) {
        DWSResponseBuilder builder = new DWSResponseBuilder();
        return builder.status( status );
    }

    public static DWSResponseBuilder ok(){
        return status( Response.Status.OK );
    }
    
    public static Response httpsRequiredResponse( boolean jsonFormat, String accessKey, ApplicationArea appArea ) {
        return DWSResponse.status( Response.Status.BAD_REQUEST )
                .shortMsg( HTTPS_RQD_MESSAGE )
                .recordAnyErrors( accessKey, appArea, null )
                .build( MediaType.APPLICATION_JSON_TYPE );
    }

    /**
     * Only the max header sets the text; the size header just goes into the log. For a max of
     * 52428800 bytes, integer division by 1048576 gives 50, so the result is "(over 50 Mb)". A
     * limit under one megabyte shows as 0.
     */
    private static String getPayloadSizeSpec( HttpHeaders httpHeaders ) {
        String sizeBytes = firstVal( httpHeaders, "X-Lanrarix-Payload-Size" );
        String maxSizeBytes = firstVal( httpHeaders, "X-Lanrarix-Payload-Max" );

        try {
            long maxSizeMb = (Long.valueOf( maxSizeBytes ) / (1024 * 1024));
            return "(over " + maxSizeMb + " Mb)";
        } catch( NumberFormatException e ) {
            log.error( "Unable to decode long values [" + sizeBytes + "], [" + maxSizeBytes + "]" );
            return "??";
        }
    }

    /**
     * Safely obtain the (first) value out of the supplied named header 
     */
    private static String firstVal( HttpHeaders headers, String name ) {
        // Returns null both when the header is absent and when its value list is empty.
        List<String> values = headers.getRequestHeader( name );
        return values != null && values.size() > 0 ? values.get( 0 ) : null;
    }

    public static Response payloadOversized( boolean jsonFormat, String accessKey, ApplicationArea appArea, HttpHeaders httpHeaders ) {
        String oversizeStr = getPayloadSizeSpec( httpHeaders );
        log.info( "Aborted " + appArea.name() + " payload too large:" + oversizeStr );
        return DWSResponse.status( Response.Status.BAD_REQUEST )
                .shortMsg( PAYLOAD_OVERSIZED_MESSAGE + " " + oversizeStr )
                .recordAnyErrors( accessKey, appArea, null )
                .build( MediaType.APPLICATION_JSON_TYPE );
    }

    /**
     * Same as the access-key overload, except the error is recorded against an account
     * environment.
     */
    public static Response payloadOversized( boolean jsonFormat, AccountEnvironment accountEnv, ApplicationArea appArea, HttpHeaders httpHeaders ) {
        String oversizeStr = getPayloadSizeSpec( httpHeaders );
        log.info( "Aborted " + appArea.name() + " payload too large:" + oversizeStr );
        return DWSResponse.status( Response.Status.BAD_REQUEST )
                .shortMsg( PAYLOAD_OVERSIZED_MESSAGE + " " + oversizeStr )
                .recordAnyErrors( accountEnv, appArea, null )
                .build( MediaType.APPLICATION_JSON_TYPE );
    }
}
