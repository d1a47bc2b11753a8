/*
 * Sets four cross-origin headers on every response, reading each value from ServiceProperties with
 * a built-in default; ServiceProperties must be initialised first, or getString throws
 * IllegalStateException.
 */
package com.lanrarix.web.service.init.filter;

import com.lanrarix.web.service.init.ServiceProperties;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Adds the Access-Control-Allow-Origin, -Allow-Methods, -Allow-Headers
 * and -Expose-Headers headers to all REST responses.
 *
 */
public class CrossOriginResourceFilter implements ContainerResponseFilter {

    /**
     * @see javax.ws.rs.container.ContainerResponseFilter
     */
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {

        // all responses get the cross-origin headers, configurable via the service properties
        String allowOrigin = ServiceProperties.getString("services.rest.headers.accessControlAllowOrigin", "*");
        // putSingle replaces any values already set for this header, so an earlier filter's value
        // is overwritten rather than duplicated.
        responseContext.getHeaders().putSingle("Access-Control-Allow-Origin", allowOrigin);
        String allowMethods = ServiceProperties.getString("services.rest.headers.accessControlAllowMethods", "GET, POST, DELETE, PUT, OPTIONS");
        responseContext.getHeaders().putSingle("Access-Control-Allow-Methods", allowMethods);
        // The default list includes the custom console-name header so browsers may send it on
        // cross-origin calls.
        String allowHeaders = ServiceProperties.getString("services.rest.headers.accessControlAllowHeaders", "access-control-allow-origin, accept, content-type, x-lanrarix-console-name");
        responseContext.getHeaders().putSingle("Access-Control-Allow-Headers", allowHeaders);
        // Exposing this header lets browser scripts read it from the response; by default only the
        // zip-created header is named.
        String exposeHeaders = ServiceProperties.getString("services.rest.headers.accessControlExposeHeaders", "X-Lanrarix-Zip-Created");
        responseContext.getHeaders().putSingle("Access-Control-Expose-Headers", exposeHeaders);
    }
}
