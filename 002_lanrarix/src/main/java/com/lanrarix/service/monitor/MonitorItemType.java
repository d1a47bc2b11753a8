package com.lanrarix.service.monitor;

public enum MonitorItemType
{
	/** Rendering a document (local) */
	RENDER_DOC,
	/** Executing an sql query */
	DB_QUERY,
	/** Users can enter their own text for this field */
	MANUAL_ENTRY,
	/** The default. Shouldn't appear in the finished system.*/
	UNKNOWN;

	/**
	 * Unrecognised names give UNKNOWN. A null name throws NullPointerException.
	 */
	static public MonitorItemType fromString (String name)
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
}
