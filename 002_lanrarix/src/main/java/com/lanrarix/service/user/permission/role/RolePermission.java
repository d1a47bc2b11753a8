/*
 * Pairs one PermissionArea with one Permission value under an id. It answers permission questions
 * by delegating to that Permission, so the stored permission must not be null.
 */
package com.lanrarix.service.user.permission.role;

import com.lanrarix.service.user.permission.Permission;
import com.lanrarix.service.user.permission.PermissionArea;

public class RolePermission {

    private final long             id;
    
    private final PermissionArea   area;
    
    private final Permission       permission;
    
    public RolePermission(long id, PermissionArea area, Permission permission) {
        super();
        this.id = id;
        this.area = area;
        this.permission = permission;
    }

    public long getId() {
        return id;
    }

    public PermissionArea getArea() {
        return area;
    }

    public Permission getPermission() {
        return permission;
    }
    
    /**
     * True only when every bit asked for is held. For example, stored READ and UPDATE (0x06)
     * checked against READ and DELETE (0x0A) gives 0x02, not 0x0A, so the result is false, while
     * hasAnyPermissions returns true.
     */
    public boolean hasAllPermissions(Permission permission) {
        return this.permission.hasAllPermissions(permission);
    }
    
    public boolean hasAnyPermissions(Permission permission) {
        return this.permission.hasAnyPermissions(permission);
    }

    public boolean canCreate() {
        return this.permission.canCreate();
    }

    public boolean canRead() {
        return this.permission.canRead();
    }

    public boolean canUpdate() {
        return this.permission.canUpdate();
    }

    public boolean canDelete() {
        return this.permission.canDelete();
    }
    
}
