package com.lanrarix.service.user.permission;

/**
 * Describes who makes a request (user or access key) for a permission check. Only passed through
 * {@link com.lanrarix.web.service.common.ServerContext}; no caller reads members of it.
 */
public class RequestSource {
}
