/*
 * Holds the values unpacked from a license key in final fields, set once by the constructor and
 * read through getters; the end of the update period is the only value computed from them.
 */
package com.lanrarix.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A data class used to encapsulate the data
 * unpacked from a license key.
 * 
 */
public class KeyedFeatures {
	private final Date expiry;
	private final int maxConverters;
	private final int throttleLevel;
	private final Date generatedDate;
	private final int updateMonths;
	private final String site;
	private final int maxTemplates;
	private final boolean tornadoKey;

	public KeyedFeatures(Date expiry, int maxConverters, int throttleLevel,
			Date generatedDate, int updateMonths, String site, int maxTemplates, boolean tornadoKey) {
		this.expiry = expiry;
		this.maxConverters = maxConverters;
		this.throttleLevel = throttleLevel;
		this.generatedDate = generatedDate;
		this.updateMonths = updateMonths;
		this.site=site;
		this.maxTemplates=maxTemplates;
		this.tornadoKey=tornadoKey;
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

	public int getMaxTemplates() {
		return maxTemplates;
	}
	
	/**
	 * An updateMonths of 999 means unlimited and returns midnight on 1 January 1970 in the default
	 * time zone; otherwise Calendar adds the months to generatedDate, so 31 January plus 1 month
	 * lands on the last day of February.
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

	public boolean isTornadoKey() {
		return tornadoKey;
	}

	/**
	 * Only expiry, converter count and throttle level are shown.
	 */
	public String toString() {
		return expiry + " : " + maxConverters + " : " + throttleLevel;
	}
}
