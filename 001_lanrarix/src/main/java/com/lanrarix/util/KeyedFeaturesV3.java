package com.lanrarix.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A data class used to encapsulate the data
 * unpacked from a license key.
 */
public class KeyedFeaturesV3 {
	private final Date expiry;
	private final int maxConverters;
	private final int throttleLevel;
	private final Date generatedDate;
	private final int updateMonths;
	private final String site;

	/**
	 * Like KeyedFeatures but without template limit or Tornado flag. Dates are shared, not copied.
	 */
	public KeyedFeaturesV3(Date expiry, int maxConverters, int throttleLevel,
			Date generatedDate, int updateMonths, String site) {
		this.expiry = expiry;
		this.maxConverters = maxConverters;
		this.throttleLevel = throttleLevel;
		this.generatedDate = generatedDate;
		this.updateMonths = updateMonths;
		this.site=site;
	}

	/** This will be checked against the system date set 
	 * on the current host running the service.
	 */
	public Date getExpiry() {
		return expiry;
	}

	public int getMaxConverters() {
		return maxConverters;
	}

	/** For throttling the service.
	 * 
	 */
	public int getThrottleLevel() {
		return throttleLevel;
	}

	public Date getGeneratedDate() {
		return generatedDate;
	}

	public int getUpdateMonths() {
		return updateMonths;
	}
	public String getSite(){
		return site;
	}

	
	/**
	 * 999 update months returns 1 Jan 1970 as the unlimited marker. Otherwise generatedDate plus
	 * updateMonths, clamped to month end, e.g. 31 Jan plus 1 gives end of February.
	 */
	public Date getUpdatesUntilExpiry() {
		if (this.updateMonths==999) {
			//unlimited
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(Calendar.YEAR, 1970);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.DAY_OF_MONTH, 1);
			return c.getTime();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(generatedDate);
		c.add(Calendar.MONTH,updateMonths);
		return c.getTime();
	}

	/**
	 * Shows only expiry, converters and throttle level.
	 */
	public String toString() {
		return expiry + " : " + maxConverters + " : " + throttleLevel;
	}
}
