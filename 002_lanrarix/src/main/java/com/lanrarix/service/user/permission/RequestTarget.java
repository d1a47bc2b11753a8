package com.lanrarix.service.user.permission;

/**
 * Describes what a request acts on (account, environment or user) for a permission check. Only passed through
 * {@link com.lanrarix.web.service.common.ServerContext}; no caller reads members of it.
 */
public class RequestTarget {
}
