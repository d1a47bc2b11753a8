/*
 * Immutable record of when a row was last updated and by which user or access key. Every
 * constructor except the three-argument one stamps the current time in milliseconds.
 */
package com.lanrarix.service.data;

import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.user.User;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.json.bind.annotation.JsonbTransient;

@Schema(name="AuditInfo", description = "Audit Info Model")
public class AuditInfo {

	@Schema(name="lastUpdatedTime")
	public final long lastUpdatedTime;
	
	/**
	 * Kept out of JSON and the schema, so only the time is exposed.
	 */
	@JsonbTransient
	@Schema(hidden=true)
	public final Long lastUpdatedByUserId;

	@JsonbTransient
	@Schema(hidden=true)
	public final Long lastUpdatedByAccessKeyId;

	public AuditInfo() {
		this(System.currentTimeMillis(), null, null);
	}	
	
	/**
	 * A null user gives a null user id, which the SQL helpers then leave out of the statement.
	 */
	public AuditInfo(final User user) {
		this(System.currentTimeMillis(), user == null ? null : Long.valueOf(user.getId()), null);
	}
	
	public AuditInfo(final AccountEnvironmentAccessKey accessKey) {
		this(System.currentTimeMillis(), null, Long.valueOf(accessKey.getId()));
	}

	public AuditInfo(final Long lastUpdatedByUserId, final Long lastUpdatedByAccessKeyId) {
		this(System.currentTimeMillis(), lastUpdatedByUserId, lastUpdatedByAccessKeyId);
	}
	
	/**
	 * Either id may be null; the SQL helpers skip a null id when building and binding.
	 */
	public AuditInfo(final long lastUpdatedTime, final Long lastUpdatedByUserId, final Long lastUpdatedByAccessKeyId) {
		this.lastUpdatedTime = lastUpdatedTime;
		this.lastUpdatedByUserId = lastUpdatedByUserId;
		this.lastUpdatedByAccessKeyId = lastUpdatedByAccessKeyId;
	}
	
}
