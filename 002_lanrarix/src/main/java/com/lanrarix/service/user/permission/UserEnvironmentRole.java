/*
 * Holds one immutable link between a user id, an account environment id and a role id, with the
 * creation date, disabled flag and reason, and last-update data. It has the same shape as
 * UserAccountRole but is scoped to an environment instead of an account.
 */
package com.lanrarix.service.user.permission;

import java.util.Date;

public class UserEnvironmentRole {

    private final long id;

    private final long userId;
    
    private final long accountEnvId;
    
    private final long roleId;

    /**
     * Kept and returned as the same Date object, not a copy.
     */
    private final Date created;  
    private final boolean disabled;
    private final String disabledReason;
    
    private final long lastUpdated; 
    /**
     * A Long, so a record can carry no updater at all, whereas the primitive lastUpdated always
     * holds a number.
     */
    private final Long lastUpdatedByUserId;

    public UserEnvironmentRole(long id, long userId, long accountEnvId,
                    long roleId, Date created, boolean disabled,
                    String disabledReason, long lastUpdated, Long lastUpdatedByUserId) {
        super();
        this.id = id;
        this.userId = userId;
        this.accountEnvId = accountEnvId;
        this.roleId = roleId;
        this.created = created;
        this.disabled = disabled;
        this.disabledReason = disabledReason;
        this.lastUpdated = lastUpdated;
        this.lastUpdatedByUserId = lastUpdatedByUserId;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public long getAccountEnvId() {
        return accountEnvId;
    }

    public long getRoleId() {
        return roleId;
    }

    public Date getCreated() {
        return created;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getDisabledReason() {
        return disabledReason;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Long getLastUpdatedByUserId() {
        return lastUpdatedByUserId;
    }

}
