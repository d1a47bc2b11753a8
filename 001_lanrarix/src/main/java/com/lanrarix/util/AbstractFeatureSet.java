package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.Date;

/**
 * The capabilities granted by the license. Subclasses are built by reflection through a
 * public (Boolean) constructor.
 */
public abstract class AbstractFeatureSet {

	protected static Logger LOG = LogManager.getLogger(AbstractFeatureSet.class);

	/**
	 * The expiry date that means "never expires"; compare with equals.
	 */
	protected static Date UNLIMITED_TIME = new Date(Long.MAX_VALUE);

	/**
	 * @return the throttle level
	 */
	public abstract int getThrottleLevel();

	/**
	 * @return true when the license has expired
	 */
	public abstract boolean isExpired();

	/**
	 * @return the maximum number of converters allowed
	 */
	public abstract int getMaxConverters();

	/**
	 * @return true when the license permits this build
	 */
	public abstract boolean compatibleWithBuild();
}
