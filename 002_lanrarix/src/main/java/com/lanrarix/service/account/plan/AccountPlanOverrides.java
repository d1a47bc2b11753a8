package com.lanrarix.service.account.plan;

/**
 * Comparison override settings for a Account assigned ProductPlan.
 * This class is used to keep track of the overridden changes
 * and derive the deltas for updates to the AccountProductPlan.
 */
public class AccountPlanOverrides {
	private FieldValue<Long> pageSoftLimit;
	private FieldValue<Long> pageHardLimit;
	private FieldValue<Boolean> hardLimitEnforced;
	private FieldValue<Boolean> lanrarixRetainSenstiveDataAllowed;
	private FieldValue<String> notes;
	
	private static class FieldValue<T> {
		private T value;
		
		public FieldValue(T value) {
			this.value = value;
		}
		
		public T getValue() {
			return value;
		}
		
		/**
		 * True when other is absent, when exactly one side holds null, or when both hold values
		 * that are not equal; two wrappers that both hold null count as the same.
		 */
		public boolean differentFrom(FieldValue<T> other) {
			return other == null ||
					(other.value == null && value != null) ||
					(other.value != null && value == null) ||
					(other.value != null && value != null && !other.value.equals(value));
		}
	}
	
	public boolean containsSettings() {
		return pageSoftLimit != null ||
			pageHardLimit != null ||
			hardLimitEnforced != null ||
			lanrarixRetainSenstiveDataAllowed != null ||
			notes != null;
	}
	
	/**
	 * Changes newOvr in place: it builds a snapshot of the plan's current overrides, then clears
	 * each field of newOvr whose request matches that snapshot. Only the override flags are
	 * consulted, so a field with no override is taken as null, not as the plan default. Example:
	 * with a soft limit override of 500 on the plan, a requested 500 is cleared, 800 stays, and an
	 * absent request stays absent.
	 */
	public static void deriveUpdates(AccountPlanOverrides newOvr, AccountProductPlan app) {
		AccountPlanOverrides existingOvr = new AccountPlanOverrides();
		
		existingOvr.setPageSoftLimit(app.hasPageSoftLimitOverride() ? app.getPageSoftLimit() : null);
		existingOvr.setPageHardLimit(app.hasPageHardLimitOverride() ? app.getPageHardLimit() : null);

		existingOvr.setHardLimitEnforced(app.hasHardLimitEnforcedOverride() ? app.isHardLimitEnforced() : null);
		existingOvr.setLanrarixRetainSenstiveDataAllowed(
				app.hasLanrarixRetainSensitiveAllowedOverride() ? app.isLanrarixRetainSensitiveAllowed() : null);
		// Notes have no override flag, so the stored notes, null or not, are the baseline.
		existingOvr.setNotes(app.getNotes());
		
		if (!changed(existingOvr.pageSoftLimit, newOvr.pageSoftLimit)) {
			newOvr.clearPageSoftLimitAdjustment();
		}
		
		if (!changed(existingOvr.pageHardLimit, newOvr.pageHardLimit)) {
			newOvr.clearPageHardLimitAdjustment();
		}
		
		if (!changed(existingOvr.hardLimitEnforced, newOvr.hardLimitEnforced)) {
			newOvr.clearHardLimitEnforcedAdjustment();
		}
		
		if (!changed(existingOvr.lanrarixRetainSenstiveDataAllowed, newOvr.lanrarixRetainSenstiveDataAllowed)) {
			newOvr.clearLanrarixRetainSenstiveDataAllowed();
		}
		
		if (!changed(existingOvr.notes, newOvr.notes)) {
			newOvr.clearNotesAdjustment();
		}
	}
	
	/**
	 * Both absent counts as unchanged, and an absent old value against a present new one counts as
	 * changed; otherwise differentFrom decides. In deriveUpdates the old side is always present,
	 * so an absent new side counts as changed and simply stays absent.
	 */
	private static <T> boolean changed(FieldValue<T> oldValue, FieldValue<T> newValue) {
		return (oldValue == null && newValue != null) ||
			(oldValue != null && oldValue.differentFrom(newValue));
	}
	
	public boolean hasPageSoftLimitSetting() {
		return this.pageSoftLimit != null;
	}
	
	public boolean hasPageHardLimitSetting() {
		return this.pageHardLimit != null;
	}
	
	public boolean hasHardLimitEnforcedSetting() {
		return this.hardLimitEnforced != null;
	}
	
	public boolean hasLanrarixRetainSenstiveDataAllowed() {
		return this.lanrarixRetainSenstiveDataAllowed != null;
	}
	
	public boolean hasNotesSetting() {
		return this.notes != null;
	}
	
	/**
	 * Returns the wrapped value, which is null when the setting was made with null; throws only
	 * when nothing was specified.
	 */
	public Long getPageSoftLimit() throws IllegalStateException {
		if (!hasPageSoftLimitSetting()) {
			throw new IllegalStateException("No soft limit specified");
		}
		
		return pageSoftLimit.getValue();
	}
	
	public Long getPageHardLimit() throws IllegalStateException {
		if (!hasPageHardLimitSetting()) {
			throw new IllegalStateException("No hard limit specified");
		}
		
		return pageHardLimit.getValue();
	}

	public Boolean getHardLimitEnforced() throws IllegalStateException {
		if (!hasHardLimitEnforcedSetting()) {
			throw new IllegalStateException("No hard limit enforced specified");
		}
		
		return hardLimitEnforced.getValue();
	}

	public Boolean getLanrarixRetainSenstiveDataAllowed() throws IllegalStateException {
		if (!hasLanrarixRetainSenstiveDataAllowed()) {
			throw new IllegalStateException("No retention of senstive data specified");
		}
		
		return lanrarixRetainSenstiveDataAllowed.getValue();
	}

	public String getNotes() throws IllegalStateException {
		if (!hasNotesSetting()) {
			throw new IllegalStateException("No notes specified");
		}
		
		return notes.getValue();
	}
		
	/**
	 * Each setter replaces the field with a new wrapper, so passing null marks the field as
	 * specified with no value rather than absent; use the clear methods to make a field absent
	 * again.
	 */
	public void setPageSoftLimit(Long pageSoftLimit) {
		this.pageSoftLimit = new FieldValue<Long>(pageSoftLimit);
	}

	public void setPageHardLimit(Long pageHardLimit) {
		this.pageHardLimit = new FieldValue<Long>(pageHardLimit);
	}

	public void setHardLimitEnforced(Boolean hardLimitEnforced) {
		this.hardLimitEnforced = new FieldValue<Boolean>(hardLimitEnforced);
	}
	
	public void setLanrarixRetainSenstiveDataAllowed(Boolean retainSenstiveData) {
		this.lanrarixRetainSenstiveDataAllowed = new FieldValue<Boolean>(retainSenstiveData);
	}
	
	public void setNotes(String notes) {
		this.notes = new FieldValue<String>(notes);
	}
	
	public void clearPageSoftLimitAdjustment() {
		this.pageSoftLimit = null;
	}
	
	public void clearPageHardLimitAdjustment() {
		this.pageHardLimit = null;
	}
	
	public void clearHardLimitEnforcedAdjustment() {
		this.hardLimitEnforced = null;
	}
	
	public void clearLanrarixRetainSenstiveDataAllowed() {
		this.lanrarixRetainSenstiveDataAllowed = null;
	}
	
	public void clearNotesAdjustment() {
		this.notes = null;
	}
	
	/**
	 * Prints one line per field, with <not specified> for absent fields and null for fields set to
	 * no value.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("pageSoftLimit:").append(pageSoftLimit == null ? "<not specified>" : pageSoftLimit.getValue()).append("\n");
		sb.append("pageHardLimit:").append(pageHardLimit == null ? "<not specified>" : pageHardLimit.getValue()).append("\n");
		sb.append("hardLimitEnforced:").append(hardLimitEnforced == null ? "<not specified>" : hardLimitEnforced.getValue()).append("\n");
		sb.append("lanrarixRetainSenstiveDataAllowed:").append(lanrarixRetainSenstiveDataAllowed == null ? "<not specified>" : lanrarixRetainSenstiveDataAllowed.getValue()).append("\n");
		sb.append("notes:").append(notes == null ? "<not specified>" : notes.getValue()).append("\n");
		
		return sb.toString();
	}
}
