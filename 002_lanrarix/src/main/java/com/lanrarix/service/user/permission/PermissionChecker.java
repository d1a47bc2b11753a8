/*
 * Declares an interface with no methods, so it adds no behaviour to implementers.
 */
package com.lanrarix.service.user.permission;

public interface PermissionChecker
{
}
