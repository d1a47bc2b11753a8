package com.lanrarix.service.monitor;

public enum MonitorItemApplicationArea
{
	/** Anything to do with rendering */
	RENDER,
	/** Getting at the templates */
	TEMPLATES,
	/** Getting at image serving. Caching images. */
	IMAGES,
	/** Converting between formats. */
	CONVERSION,
	/** Sending an email */
	EMAIL,
	/** If we are having problems with the OpenSSL issue.*/
	SSL,
	/** This web interface */
	WEB_INTERFACE,
	/** External database */
	DATABASE,
	/** The default. Shouldn't appear in the finished system.*/
	UNKNOWN;

	/**
	 * Unrecognised names give UNKNOWN. valueOf is case sensitive, and a null name throws
	 * NullPointerException.
	 */
	static public MonitorItemApplicationArea fromString (String name)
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
