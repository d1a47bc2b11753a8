package com.lanrarix.service.security.virusscan;

/**
 * A result for a virus scan. Contains information on:
 * 
 * 1) is the file clean/infected? 2) a message about the scan (possibly more detauled for public
 * consumption) 3) a detailed message about the scan This is more useful for internal systems - high
 * severity viruses might name the actual virus in the detail. 
 */
public class VirusScanResult
{

	private final boolean virusDetected;
	private final String publicMessage;
	private final String privateMessage;


	/**
	 * @param virusDetected
	 * @param publicMessage
	 * @param privateMessage
	 */
	public VirusScanResult (boolean virusDetected, String publicMessage,
			String privateMessage)
	{
		this.virusDetected = virusDetected;
		this.publicMessage = publicMessage;
		this.privateMessage = privateMessage;
	}


	public boolean isVirusDetected ()
	{
		return virusDetected;
	}


	public String getPublicMessage ()
	{
		return publicMessage;
	}


	/**
	 * Falls back to the public message when no private one was given. It returns null only if both
	 * are null.
	 */
	public String getPrivateMessage ()
	{
		return privateMessage == null ? publicMessage : privateMessage;
	}

}
