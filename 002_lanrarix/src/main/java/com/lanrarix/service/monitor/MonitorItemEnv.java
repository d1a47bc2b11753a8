package com.lanrarix.service.monitor;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the environment (EU_WEST, US_EAST, ...). As different cloudfront CDNs are being
 * considered as seperate servers in the web interface, they will also be treated as seperate
 * environments in the monitoring database. We also need to record this monitoring environment that
 * we are running in. Many things might be run across all environments, but we might want to filter
 * by environment too, so that we care what errors are occuring for DWS1 as opposed to DWS2.
 * 
 */
public class MonitorItemEnv
{
	private static final Logger log = LogManager
		.getLogger (MonitorItemEnv.class);

	/**
	 * Must stay declared before the constants below. Static fields initialise in order, and
	 * register() needs this map to exist.
	 */
	private static final Map<String, MonitorItemEnv> LOOKUP = new HashMap<String, MonitorItemEnv> ();

	private static final String DWS1_NAME = "DWS1";
	private static final String DWS2_USA_EAST_NAME = "DWS2.US_EAST";
	private static final String DWS2_EU_WEST_NAME = "DWS2.EU_WEST";
	private static final String TEST_NAME = "TEST";
	private static final String DEV_NAME = "DEV";
	private static final String MONITORING_NAME = "MONITORING";

	/**
	 * The public, original DWS.
	 */
	public static final MonitorItemEnv DWS1 = register (DWS1_NAME);

	/**
	 * US DWS - DWS2 US East.
	 */
	public static final MonitorItemEnv DWS2_USA_EAST = register (DWS2_USA_EAST_NAME);

	/**
	 * EU DWS - DWS2 EU West.
	 */
	public static final MonitorItemEnv DWS2_EU_WEST = register (DWS2_EU_WEST_NAME);

	/**
	 * A test environment.
	 */
	public static final MonitorItemEnv TEST = register (TEST_NAME);

	/**
	 * A dev environment.
	 */
	public static final MonitorItemEnv DEV = register (DEV_NAME);

	/**
	 * The environment for monitoring. No application should be running in here.
	 */
	public static final MonitorItemEnv MONITORING = register (MONITORING_NAME);

	private final String name;


	/**
	 * Names are unique, and registering one twice throws IllegalStateException. Outside fromString
	 * this runs only during class initialisation.
	 */
	private static MonitorItemEnv register (String name)
	{
		if (LOOKUP.containsKey (name))
		{
			log.fatal (name + " is already defined");
			throw new IllegalStateException (name + " is already defined");
		}
		MonitorItemEnv newEnv = new MonitorItemEnv (name);
		LOOKUP.put (name, newEnv);
		return newEnv;
	}


	private MonitorItemEnv (String name)
	{
		this.name = name;
	}


	/**
	 * Not all values need be designed in this code. Anything unknown will be added to the lookup
	 * map, and then treated as a standard.
	 * 
	 * @param name
	 * @return a new or existing MonitorItemEnv which represents the name.
	 */
	public synchronized static MonitorItemEnv fromString (String name)
	{
		MonitorItemEnv env = LOOKUP.get (name);
		if (env == null)
		{
			register (name);
			env = LOOKUP.get (name);
		}
		return env;
	}


	public String name ()
	{
		return name;
	}


	/**
	 * Equality and hash depend only on name, matching the one-instance-per-name lookup.
	 */
	@Override
	public int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode ());
		return result;
	}


	@Override
	public boolean equals (Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass () != obj.getClass ())
			return false;
		MonitorItemEnv other = (MonitorItemEnv) obj;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals (other.name))
			return false;
		return true;
	}
}
