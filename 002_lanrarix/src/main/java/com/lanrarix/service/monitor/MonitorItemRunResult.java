/*
 * Holds one monitoring result: the item type that ran, its status, public and internal messages,
 * environment, application area, region and two timestamps. Every field except the id is final and
 * set once in the constructor, so a built result only changes through setId.
 */
package com.lanrarix.service.monitor;

public class MonitorItemRunResult
{
	/**
	 * The only mutable field; it stays null until setId is called, and toString prints id=null
	 * until then.
	 */
	private Long id;

	/**
	 * Holds the item type enum rather than a text name; getName returns this enum.
	 */
	private final MonitorItemType name;
	private final long time;
	private final MonitorItemStatus status;
	private final String message;
	private final String messageInternal;
	private final MonitorItemEnv env;
	/**
	 * Kept apart from time; both come from the caller and nothing in this class relates them.
	 */
	private final long lastUpdated;
	private final MonitorItemApplicationArea applicationArea;
	private final String regionName;


	/**
	 * Constructor that sets the members.
	 * 
	 * @param name
	 * @param time
	 * @param status
	 * @param message
	 * @param messageInternal
	 * @param env
	 * @param lastUpdated
	 * @param applicationArea
	 * @param regionName
	 */
	public MonitorItemRunResult (MonitorItemType name, long time,
			MonitorItemStatus status, String message, String messageInternal,
			MonitorItemEnv env, long lastUpdated,
			MonitorItemApplicationArea applicationArea, String regionName)
	{
		this.name = name;
		this.time = time;
		this.status = status;
		this.message = message;
		this.messageInternal = messageInternal;
		this.env = env;
		this.lastUpdated = lastUpdated;
		this.applicationArea = applicationArea;
		this.regionName = regionName;
	}


	public void setId (Long id)
	{
		this.id = id;
	}


	public Long getId ()
	{
		return id;
	}


	public MonitorItemType getName ()
	{
		return name;
	}


	public long getTime ()
	{
		return time;
	}


	public MonitorItemStatus getStatus ()
	{
		return status;
	}


	public String getMessage ()
	{
		return message;
	}


	public MonitorItemEnv getEnv ()
	{
		return env;
	}


	public long getLastUpdated ()
	{
		return lastUpdated;
	}


	public String getMessageInternal ()
	{
		return messageInternal;
	}


	public MonitorItemApplicationArea getApplicationArea ()
	{
		return applicationArea;
	}


	public String getRegionName ()
	{
		return regionName;
	}


	@Override
	public String toString ()
	{
		return "MonitorItemRunResult [id=" + id + ", name=" + name
			+ ", time=" + time + ", status=" + status + ", message="
			+ message + ", messageInternal=" + messageInternal + ", env="
			+ env + ", lastUpdated=" + lastUpdated + ", applicationArea="
			+ applicationArea + ", regionName=" + regionName + "]";
	}

}
