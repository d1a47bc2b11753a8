/*
 * Severity levels for a monitor result, declared so that later constants count as more severe.
 */
package com.lanrarix.service.monitor;

public enum MonitorItemStatus
{
	NORMAL,
	WARNING,
	ERROR,
	/** The default. Shouldn't appear in the finished system.*/
	UNKNOWN;

	static public MonitorItemStatus fromString (String name)
	{
		try
		{
			return valueOf (name);
		}
		catch (IllegalArgumentException e)
		{
			return UNKNOWN;
		}
	}
	
	/**
	 * Compares declaration order, so UNKNOWN ranks above ERROR.
	 */
	public boolean moreSevereThan (MonitorItemStatus other)
	{
		return this.ordinal() > other.ordinal();
	}
}
