/*
 * Immutable record of one named access key for an account environment, with its creation time,
 * disabled state and reason, and audit info. Every field is final and set only through the full
 * constructor, to which the short constructor delegates. The two id fields are left out of JSON-B
 * output and hidden from the OpenAPI schema, so API clients see only the key, name, time, flags
 * and audit info.
 */
package com.lanrarix.service.account.environment.accesskey;

import com.lanrarix.service.data.AuditInfo;
import com.lanrarix.web.service.rest.AllFieldAccessStrategy;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.json.bind.annotation.JsonbTransient;
import javax.json.bind.annotation.JsonbVisibility;

@JsonbVisibility(AllFieldAccessStrategy.class)
@Schema(name = "AccountEnvironmentAccessKey", description = "Account Environment Access Key Model")

public class AccountEnvironmentAccessKey {

    @JsonbTransient
    private final long id;

    @JsonbTransient
    private final long accountEnvId;

    private final String accessKey;

    private final String name;

    private final long created;

    private final boolean disabled;

    private final String disabledReason;

    private final AuditInfo auditInfo;

    /**
     * Builds a key with no stored identity yet: both ids are -1, accessKey is null, disabled is
     * false with no reason, and created is the current clock in epoch milliseconds.
     */
    public AccountEnvironmentAccessKey(String name, AuditInfo auditInfo) {
        this(-1, -1, null, name , System.currentTimeMillis(), false, null, auditInfo);
    }

    /**
     * Stores every argument as given without checks, so a null key, name, reason or audit info
     * passes straight through to the getters.
     */
    public AccountEnvironmentAccessKey(long id, long accountEnvId, String accessKey, String name, long created, boolean disabled, String disabledReason, AuditInfo auditInfo) {
        this.id = id;
        this.accountEnvId = accountEnvId;
        this.accessKey = accessKey;
        this.name = name;
        this.created = created;
        this.disabled = disabled;
        this.disabledReason = disabledReason;
        this.auditInfo = auditInfo;
    }

    @Schema(hidden = true)
    public long getId() { return id; }
    @Schema(hidden = true)
    public long getAccountEnvId() { return accountEnvId; }

    @Schema(name = "accessKey")
    public String getAccessKey() {
        return accessKey;
    }

    @Schema(name = "name")
    public String getName() { return name; }

    @Schema(name = "created")
    public long getCreated() { return created; }

    @Schema(name = "disabled")
    public boolean isDisabled() {
        return disabled;
    }

    @Schema(name = "disabledReason")
    public String getDisabledReason() {
        return disabledReason;
    }

    @Schema(name = "auditInfo", implementation = AuditInfo.class)
    public AuditInfo getAuditInfo() {
        return auditInfo;
    }
}
