/*
 * Fills a RolePermissions through its protected add. Because finish returns that same object,
 * later adds still change it.
 */
package com.lanrarix.service.user.permission.role;

public class RolePermissionsBuilder {

    private RolePermissions permissions;
    
    public RolePermissionsBuilder() {
        permissions = new RolePermissions();
    }
    
    public void add(RolePermission permission) {
        permissions.add(permission);
    }
    
    public RolePermissions finish() {
        return permissions;
    }
}
