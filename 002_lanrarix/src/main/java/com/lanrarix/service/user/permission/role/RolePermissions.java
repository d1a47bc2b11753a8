/*
 * Holds a role's permissions as a map from area name to RolePermission and answers whether a
 * permission is held in an area.
 */
package com.lanrarix.service.user.permission.role;

import com.lanrarix.service.user.permission.Permission;
import com.lanrarix.service.user.permission.PermissionArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RolePermissions             
{
    
    private final Map<String, RolePermission> PERMISSIONS = new HashMap<String, RolePermission>();

    protected RolePermissions() {
        //no op constructor 
    }
    
    /**
     * Keyed by area name, so a second entry for the same area replaces the first.
     */
    protected void add(RolePermission permission) {
        PERMISSIONS.put(permission.getArea().getName(), permission);
    }
    
    /**
     * An area with no entry gives false. Otherwise every requested bit must be present, so asking
     * for Permission.NONE gives true whenever the area has an entry.
     */
    public boolean hasPermission(PermissionArea permissionArea, Permission permissionValue) {
        boolean has = false;

        RolePermission rp = PERMISSIONS.get(permissionArea.getName());
        if (rp != null) {
            has = rp.hasAllPermissions(permissionValue);
        }

        return has;
    }
 
    public List<RolePermission> permissions() {
        return new ArrayList<RolePermission>(PERMISSIONS.values());
    }
}
