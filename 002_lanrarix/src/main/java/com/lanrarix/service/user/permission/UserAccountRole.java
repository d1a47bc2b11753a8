/*
 * Holds one immutable link between a user id, an account id and a role id. It also records when
 * the link was created, whether it is disabled and why, and who last updated it. Only ids are
 * stored, so turning the role into permissions needs a separate lookup.
 */
package com.lanrarix.service.user.permission;

import java.util.Date;

/**
 * This is a many to many relationship to give a user many roles depending on their
 * associated accounts. 
 */
public class UserAccountRole {

    private final long id;

    private final long userId;
    
    private final long accountId;
    
    private final long roleId;

    /**
     * The Date is kept and handed back as the same object, not copied, so changing it through
     * getCreated changes this record.
     */
    private final Date created;  
    private final boolean disabled;
    private final String disabledReason;
    
    private final long lastUpdated; 
    /**
     * A boxed Long so that it can be null, unlike lastUpdated, which is primitive.
     */
    private final Long lastUpdatedByUserId;

    public UserAccountRole(long id, long userId, long accountId,
            long roleId, Date created, boolean disabled,
            String disabledReason, long lastUpdated, Long lastUpdatedByUserId) {
        super();
        this.id = id;
        this.userId = userId;
        this.accountId = accountId;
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

    public long getAccountId() {
        return accountId;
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
