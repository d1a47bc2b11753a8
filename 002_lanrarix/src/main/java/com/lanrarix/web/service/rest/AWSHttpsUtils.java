package com.lanrarix.web.service.rest;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides functionality required to detect if a request was received over a secure transport by an Amazon
 * Elastic Load Balancer (e.g. ELB, ALB, Classic)
 *
 */
public class AWSHttpsUtils {

    /**
     * Servlet containers match header names without regard to case, so these lowercase names find
     * the load balancer's headers however they are cased.
     */
    private static final String ELB_FORWARDED_PROTO = "x-forwarded-proto";
    private static final String ELB_FORWARDED_PORT = "x-forwarded-port";

    private static String getForwardProtoHeader(HttpServletRequest request) {
        return request.getHeader(ELB_FORWARDED_PROTO);
    }

    private static String getForwardPortHeader(HttpServletRequest request) {
        return request.getHeader(ELB_FORWARDED_PORT);
    }

    /**
     * Takes the URL context passed into the servlet and normalizes it to what it should have originally been, taking
     * into account any non-default HTTP/HTTPS ports used. This method also takes into account any change in protocol,
     * such as requests originally made for HTTP but were forwarded along as HTTPS by the load balancer.
     */
    public static String getRedirectUrl(HttpServletRequest request, final String pathIncludingContext) {

        // get from forward proto header for ELB, or from servlet request directly for other container types
        final String forwardProtoUrl = getForwardProtoHeader(request);

        // Set protocol to the header forward value if set. If not then default to using the servlet request scheme to
        // create absolute path
        final String protocol = (forwardProtoUrl != null) ? forwardProtoUrl : request.getScheme();

        // The host always comes from the request itself; only the scheme and port can be replaced
        // by forwarded headers.
        final String hostName = request.getServerName();

        // get from forward port header for ELB, or from servlet request directly for other container types
        final String forwardedPort = getForwardPortHeader(request);

        // if forwarded port header found, use instead of regular port
        final String port = (forwardedPort != null) ? forwardedPort : String.valueOf(request.getServerPort());

        final StringBuilder url = new StringBuilder();

        // Construct the redirect url, taking care of non-standard ports
        url.append(protocol).append("://").append(hostName);
        if ("http".equals(protocol)) {
            if (!"80".equals(port)) {
                url.append(':').append(port);
            }
        } else if ("https".equals(protocol)) {
            if (!"443".equals(port)) {
                url.append(':').append(port);
            }
        }

        if (!pathIncludingContext.startsWith("/")) {
            url.append('/');
        }

        url.append(pathIncludingContext);
        return url.toString();
    }

    /**
     * @param request
     * @return true if the original request was made over https
     */
    public static boolean isOriginalRequestSecure(HttpServletRequest request) {

        // get from forward proto header for ELB, or from servlet request directly for other container types
        final String forwardProtoUrl = getForwardProtoHeader(request);

        // Unlike getRedirectUrl, this comparison ignores case, so a forwarded "HTTPS" counts as
        // secure.
        final String scheme = forwardProtoUrl != null ? forwardProtoUrl : request.getScheme();

        return "https".equalsIgnoreCase(scheme);
    }

    /**
     * @param request
     * @param mustBeSecure
     * @return true if the client must be redirected to a secure URL
     */
    public static boolean requestNeedsToBeSecured(HttpServletRequest request, boolean mustBeSecure) {
        // if https is required and the original request was not https, then redirect to an https url
        return mustBeSecure && !isOriginalRequestSecure(request);
    }
}
