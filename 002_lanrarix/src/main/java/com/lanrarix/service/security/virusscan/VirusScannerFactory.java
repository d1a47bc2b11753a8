/*
 * Builds virus scanners from a definition string and caches one default factory read from the
 * service properties. getFactory splits the definition, the private constructor picks the scanner
 * by name, and getScanner returns that one instance.
 */
package com.lanrarix.service.security.virusscan;

import com.lanrarix.service.security.virusscan.impl.ClamAvScanner;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

public class VirusScannerFactory
{

	private static final Logger log = LogManager
		.getLogger (VirusScannerFactory.class);

	private static final String PROP_DEFAULT_FACTORY_CONFIG = "virus.scanner.factory.default";

	/**
	 * Filled lazily by getDefaultFactory under the class lock, then reused by every later call.
	 */
	private static VirusScannerFactory DEFAULT_FACTORY = null;

	private final String CLAMAV_NAME = "CLAMAV";

	private final String name;
	private final String [] params;
	private VirusScanner scanner;


	private VirusScannerFactory (String name, String [] params)
	{
		log.info ("constructing virus scanner factory name [" + name + "]");
		this.name = name;
		this.params = params;
		// Matching is exact and case-sensitive; any other name throws IllegalStateException, so no
		// factory is built without a scanner.
		if (CLAMAV_NAME.equals (this.name))
		{
			scanner = new ClamAvScanner (this.params);
		}
		else
		{
			throw new IllegalStateException (
				"No configuration defined for virus scanner name [" + this.name + "]");
		}
	}


	public VirusScanner getScanner ()
	{
		return scanner;
	}


	public static synchronized VirusScannerFactory getDefaultFactory ()
	{
		if (DEFAULT_FACTORY == null)
		{
			String defaultConfig = ServiceProperties
				.getString (PROP_DEFAULT_FACTORY_CONFIG);
			DEFAULT_FACTORY = getFactory (defaultConfig);
		}
		return DEFAULT_FACTORY;
	}


	public static VirusScannerFactory getFactory (String scannerDef)
	{
		// Name first, then parameters: for example CLAMAV;scanhost;3310 gives name CLAMAV and
		// params [scanhost, 3310], while plain CLAMAV leaves params null.
		String [] parts = scannerDef.split (";");
		String name = parts [0];
		String [] params = null;
		if (parts.length > 1)
		{
			String [] newParts = new String [parts.length - 1];
			System.arraycopy (parts, 1, newParts, 0, newParts.length);
			params = newParts;
		}
		return new VirusScannerFactory (name, params);
	}


}
