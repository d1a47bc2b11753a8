/*
 * Fixes a role's id, name and RolePermissions at construction and exposes them through getters.
 * The permissions object is stored as given, so changes made to it elsewhere are visible through
 * getRolePermissions.
 */
package com.lanrarix.service.account;

import com.lanrarix.service.user.permission.role.RolePermissions;

public class AccountRole
{
    private final long id;
    private final String name;
    // Current role permissions
    private final RolePermissions rolePermissions;

    public AccountRole( long id, String name, RolePermissions rolePermissions )
    {
        this.id = id;
        this.name = name;
        this.rolePermissions = rolePermissions;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public RolePermissions getRolePermissions()
    {
        return rolePermissions;
    }
}
