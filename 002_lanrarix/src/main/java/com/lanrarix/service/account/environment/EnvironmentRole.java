/*
 * Pairs a role's id and name with its permissions for use with an environment; all three are set
 * once in the constructor and never change, as the class has no setters.
 */
package com.lanrarix.service.account.environment;

import com.lanrarix.service.user.permission.role.RolePermissions;

/**
 * Contains role details as associated with an environment
 *
 */
public class EnvironmentRole {

  private final long id;
  private final String name;
  private final RolePermissions rolePermissions;



  public EnvironmentRole(long id, String name, RolePermissions rolePermissions) {
    this.id = id;
    this.name = name;
    this.rolePermissions = rolePermissions;
  }



  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public RolePermissions getRolePermissions() {
    return rolePermissions;
  }



}
