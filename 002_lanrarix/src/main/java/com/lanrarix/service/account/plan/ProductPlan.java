/*
 * Reads one product_plan row into final fields in the constructor, and offers no setters. Flag
 * columns are stored as integers, and any nonzero value is true.
 */
package com.lanrarix.service.account.plan;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A product plan row (table product_plan). An AccountProductPlan falls back to these values for
 * every setting it does not override.
 */
public class ProductPlan {
	private final float lanrarixStorageQuota;
	private final boolean storeToExternalAmazonS3Enabled;
	private final int maxTemplates;
	private final float chargeAmt;
	private final long pageSoftLimit;
	private final long pageHardLimit;
	private final EmailDestinationType emailDestType;
	private final boolean hardLimitEnforced;
	private final boolean lanrarixRetainSensitiveAllowed;
	private final int expiresAfterMonths;

	public ProductPlan(ResultSet rs) throws SQLException {
		// A SQL NULL reads as 0 through JDBC, so a missing quota becomes 0.0 and a missing flag
		// becomes false.
		this.lanrarixStorageQuota = rs.getFloat("lanrarix_storage_quota_gb");
		// For example, a stored 2 gives true, and 0 or NULL gives false.
		this.storeToExternalAmazonS3Enabled = rs.getInt("store_to_external_s3_enabled") != 0;
		this.maxTemplates = rs.getInt("max_templates");
		this.chargeAmt = rs.getFloat("charge_amt");
		this.pageSoftLimit = rs.getLong("page_soft_limit");
		this.pageHardLimit = rs.getLong("page_hard_limit");
		// valueOf needs the exact constant name, so an unknown or NULL text makes the constructor
		// throw.
		this.emailDestType = EmailDestinationType.valueOf(rs.getString("email_dest_type"));
		this.hardLimitEnforced = rs.getInt("hard_limit_enforced") != 0;
		this.lanrarixRetainSensitiveAllowed = rs.getInt("lanrarix_retain_sensitive_allowed") != 0;
		this.expiresAfterMonths = rs.getInt("expires_after_months");
	}

	public float getLanrarixStorageQuota() {
		return lanrarixStorageQuota;
	}

	public boolean isStoreToExternalAmazonS3Enabled() {
		return storeToExternalAmazonS3Enabled;
	}

	public int getMaxTemplates() {
		return maxTemplates;
	}

	public float getChargeAmt() {
		return chargeAmt;
	}

	public long getPageSoftLimit() {
		return pageSoftLimit;
	}

	public long getPageHardLimit() {
		return pageHardLimit;
	}

	public EmailDestinationType getEmailDestType() {
		return emailDestType;
	}

	public boolean isHardLimitEnforced() {
		return hardLimitEnforced;
	}

	public boolean isLanrarixRetainSensitiveAllowed() {
		return lanrarixRetainSensitiveAllowed;
	}

	public int getExpiresAfterMonths() {
		return expiresAfterMonths;
	}
}
