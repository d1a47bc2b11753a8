/*
 * Holds one account's assignment to a ProductPlan along with per-account overrides, loaded from a
 * database row or built fresh for a new assignment. Most limit and feature fields are nullable:
 * null means no override, and the matching getter falls back to the ProductPlan value, or to a
 * fixed default when no plan is attached. The has*Override methods report which fields are
 * overridden, which AccountPlanOverrides.deriveUpdates relies on. isPageHardLimited and isExpired
 * combine these values into checks.
 */
package com.lanrarix.service.account.plan;

import com.lanrarix.service.account.Account;
import com.lanrarix.web.service.common.WebServerContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public class AccountProductPlan {
    private long id;
    private long accountId;

	private ProductPlan productPlan;

	private long startDate;
    private long endDate;

    private Float lanrarixStorageQuota;
	private Boolean storeToExternalAmazonS3Enabled;

	private Integer maxTemplates;
	private Float chargeAmt;
	private Long pageSoftLimit;
	private Long pageHardLimit;
	private EmailDestinationType emailDestType;
	private String notes;
	private Boolean hardLimitEnforced;
	private Boolean lanrarixRetainSensitiveAllowed;

	private long lastUpdatedTime;
    private long lastUpdatedByUserId;
    private long lastUpdatedByAccessKeyId;


	/**
	 * Reads one row by column name. For nullable numeric columns the primitive getter returns 0 on
	 * SQL NULL, so each read is followed by wasNull to turn that into null and keep the fallback
	 * to the plan.
	 */
	public AccountProductPlan(ResultSet rs) throws SQLException {
		this.id = rs.getLong("id");
    	this.accountId = rs.getLong("account_id");
    	
    	long productPlanId = rs.getLong("product_plan_id");
    	// The plan is looked up by id through WebServerContext rather than read from the row.
    	this.productPlan = WebServerContext.getProductPlan(productPlanId);

    	this.startDate = getTimeFromLong(rs, "start_date");
    	this.endDate = getTimeFromLong(rs, "end_date");
    	
    	this.lanrarixStorageQuota = rs.getFloat("lanrarix_storage_quota_gb");
    	if (rs.wasNull()) {
    		this.lanrarixStorageQuota = null;
    	}
    	
    	// Any non-zero value counts as enabled here, while getBooleanFromInt treats only 1 as
    	// true.
    	this.storeToExternalAmazonS3Enabled = rs.getInt("store_to_external_s3_enabled") != 0;
    	if (rs.wasNull()) {
    		this.storeToExternalAmazonS3Enabled = null;
    	}
    	
    	this.maxTemplates = rs.getInt("max_templates");
    	if (rs.wasNull()) {
    		this.maxTemplates = null;
    	}

    	this.chargeAmt = rs.getFloat("charge_amt");
    	if (rs.wasNull()) {
    		this.chargeAmt = null;
    	}

    	this.pageSoftLimit = rs.getLong("page_soft_limit");
    	if (rs.wasNull()) {
    		this.pageSoftLimit = null;
    	}
    	
    	this.pageHardLimit = rs.getLong("page_hard_limit");
    	if (rs.wasNull()) {
    		this.pageHardLimit = null;
    	}

    	String emailDestTypeStr = rs.getString("email_dest_type");
    	if (rs.wasNull()) {
    		this.emailDestType = null;
    	} else {
        	// valueOf throws IllegalArgumentException if the stored text matches no constant name.
        	this.emailDestType = EmailDestinationType.valueOf(emailDestTypeStr);
    	}

    	this.notes = rs.getString("notes");

    	this.hardLimitEnforced = getBooleanFromInt(rs, "hard_limit_enforced");

    	this.lanrarixRetainSensitiveAllowed = getBooleanFromInt(rs, "lanrarix_retain_sensitive_allowed");
    	
    	// These columns have no null check, so a SQL NULL reads as 0.
    	this.lastUpdatedTime = rs.getLong("last_updated_time");
    	this.lastUpdatedByUserId = rs.getLong("last_updated_by_user_id");
    	this.lastUpdatedByAccessKeyId = rs.getLong("last_updated_by_access_key_id");
	}
		
	/**
	 * Creates a default settable plan
	 * @param account
	 * @param plan
	 */
	public AccountProductPlan(Account account, ProductPlan plan) {
		// The plan must be non-null, since its expiry is read below. The id stays 0 and every
		// override stays null, so all limits come from the plan, and endDate stays 0 unless the
		// plan expires.
		this.accountId = account.getId();
		this.productPlan = plan;
		this.startDate = System.currentTimeMillis();
		
		if (plan.getExpiresAfterMonths() > 0) {
			// Add in the expiry date in months
			Calendar c = Calendar.getInstance();
			// Example: with 12 months the end is the current time one year ahead; Calendar clamps
			// the day, so one month from 31 January lands on the last day of February.
			c.add(Calendar.MONTH, plan.getExpiresAfterMonths());
			this.endDate = c.getTimeInMillis();
		}
	}
	
	/**
	 * Returns null for SQL NULL, true only for 1, and false for any other number, such as 2.
	 */
	private Boolean getBooleanFromInt(ResultSet rs, String column) throws SQLException {
		Boolean result = null;
    	int val = rs.getInt(column);
    	if (!rs.wasNull()) {
    		result = val == 1;
    	}
    	
    	return result;
	}
	
	/**
	 * Add in any other necessary conversions...
	 * @param rs
	 * @param column
	 * @return
	 * @throws SQLException
	 */
	private long getTimeFromLong(ResultSet rs, String column) throws SQLException {
		// Returns the column value unchanged, so it must already be on the epoch millisecond scale
		// that isExpired compares with System.currentTimeMillis.
		return rs.getLong(column);
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public ProductPlan getProductPlan() {
		return productPlan;
	}

	public void setProductPlan(ProductPlan productPlan) {
		this.productPlan = productPlan;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	
	public boolean isExpired() {
		// An endDate of 0 or less means the plan never expires; otherwise the plan expires once
		// that time has passed.
		return this.endDate > 0 && this.endDate < System.currentTimeMillis();
	}
	
	public float getLanrarixStorageQuota() {
		if (lanrarixStorageQuota == null) {
			// Falls back to the plan quota, or to 0 with no plan, which makes
			// isLanrarixStorageAllowed false.
			return productPlan == null ? 0f : productPlan.getLanrarixStorageQuota();
		}
		
		return lanrarixStorageQuota;
	}
	
	public boolean isLanrarixStorageAllowed() {
		return getLanrarixStorageQuota() > 0.0f;
	}

	public void setLanrarixStorageQuota(float lanrarixStorageQuota) {
		this.lanrarixStorageQuota = lanrarixStorageQuota;
	}

	/*
	 * Current usage is not measured yet, so only a negative quota counts as exceeded.
	 */
	public boolean isLanrarixStorageQuotaExceeded() {
		float currentUsage = 0.0f;
		return currentUsage > getLanrarixStorageQuota();
	}

	public boolean isStoreToExternalAmazonS3Enabled() {
		if (storeToExternalAmazonS3Enabled == null) {
			return productPlan == null ? false : productPlan.isStoreToExternalAmazonS3Enabled();
		}
		
		return storeToExternalAmazonS3Enabled;
	}

	/**
	 * This setter takes a primitive, so it can set an override but never clear it back to the plan
	 * value; the page limit and Boolean setters below accept null for that.
	 */
	public void setStoreToExternalAmazonS3Enabled(boolean storeToExternalAmazonS3Enabled) {
		this.storeToExternalAmazonS3Enabled = storeToExternalAmazonS3Enabled;
	}

	public int getMaxTemplates() {
		if (maxTemplates == null) {
			return productPlan == null ? 0 : productPlan.getMaxTemplates();
		}
		
		return maxTemplates;
	}

	public void setMaxTemplates(int maxTemplates) {
		this.maxTemplates = maxTemplates;
	}

	public float getChargeAmt() {
		if (chargeAmt == null) {
			return productPlan == null ? 0.0f : productPlan.getChargeAmt();
		}
		
		return chargeAmt;
	}

	public void setChargeAmt(float chargeAmt) {
		this.chargeAmt = chargeAmt;
	}

	public boolean hasPageSoftLimitOverride() {
		return this.pageSoftLimit != null;
	}
	
	public long getPageSoftLimit() {
		if (pageSoftLimit == null) {
			// Falls back to the plan limit, or to -1 when no plan is attached.
			return productPlan == null ? -1 : productPlan.getPageSoftLimit();
		}
		
		return pageSoftLimit;
	}

	public void setPageSoftLimit(Long pageSoftLimit) {
		this.pageSoftLimit = pageSoftLimit;
	}

	public boolean hasPageHardLimitOverride() {
		return this.pageHardLimit != null;
	}
	
	public long getPageHardLimit() {
		if (pageHardLimit == null) {
			// With no override and no plan this is -1, which isPageHardLimited reads as no limit.
			return productPlan == null ? -1 : productPlan.getPageHardLimit();
		}
		
		return pageHardLimit;
	}

	public void setPageHardLimit(Long pageHardLimit) {
		this.pageHardLimit = pageHardLimit;
	}

	public EmailDestinationType getEmailDestType() {
		if (emailDestType == null) {
			// With no override and no plan this defaults to EMAIL_SELF.
			return productPlan == null ? EmailDestinationType.EMAIL_SELF : productPlan.getEmailDestType();
		}
		
		return emailDestType;
	}

	public void setEmailDestType(EmailDestinationType emailDestType) {
		this.emailDestType = emailDestType;
	}
	
	public String validateEmailAddresses(String accountEmail, String[] emailDests) {
		// Uses the effective destination type, so an override wins over the plan's type; returns
		// null when valid, or an error message.
		return getEmailDestType().validate(accountEmail, emailDests);
	}

	public String getNotes() {
		// Notes have no plan fallback and may be null.
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean hasHardLimitEnforcedOverride() {
		return this.hardLimitEnforced != null;
	}
	
	public boolean isHardLimitEnforced() {
		if (hardLimitEnforced == null) {
			return productPlan == null ? false : productPlan.isHardLimitEnforced();
		}
		
		return hardLimitEnforced;
	}

	public boolean isPageHardLimited(long currentPageCount) {
		// Limited only when enforcement is on, a hard limit of 0 or more exists, and the count is
		// strictly above it: with a limit of 1000, a count of 1000 passes and 1001 is limited.
		return isHardLimitEnforced() && getPageHardLimit() > -1 && currentPageCount > getPageHardLimit();
	}
	
	public void setHardLimitEnforced(Boolean hardLimitEnforced) {
		this.hardLimitEnforced = hardLimitEnforced;
	}

	public boolean hasLanrarixRetainSensitiveAllowedOverride() {
		return this.lanrarixRetainSensitiveAllowed != null;
	}
	
	public boolean isLanrarixRetainSensitiveAllowed() {
		if (lanrarixRetainSensitiveAllowed == null) {
			return productPlan == null ? false : productPlan.isLanrarixRetainSensitiveAllowed();
		}
		
		return lanrarixRetainSensitiveAllowed;
	}

	public void setLanrarixRetainSensitiveAllowed(Boolean lanrarixRetainSensitiveAllowed) {
		this.lanrarixRetainSensitiveAllowed = lanrarixRetainSensitiveAllowed;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public long getLastUpdatedByUserId() {
		return lastUpdatedByUserId;
	}

	public void setLastUpdatedByUserId(long lastUpdatedByUserId) {
		this.lastUpdatedByUserId = lastUpdatedByUserId;
	}

	public long getLastUpdatedByAccessKeyId() {
		return lastUpdatedByAccessKeyId;
	}

	public void setLastUpdatedByAccessKeyId(long lastUpdatedByAccessKeyId) {
		this.lastUpdatedByAccessKeyId = lastUpdatedByAccessKeyId;
	}
}
