package com.lanrarix.service.user.permission;

/**
 * Describes the permissions a request needs for a permission check. Only passed through
 * {@link com.lanrarix.web.service.common.ServerContext}; no caller reads members of it.
 */
public class RequestPermissionsRequired {
}
