package com.lanrarix.service.security.virusscan;

/**
 * Answer of VirusScanner.checkReadyStatus: whether the scanner can take work, and its reply or the
 * reason it cannot.
 */
public class VirusScannerCheckResult
{

	private final boolean ready;
	private final String message;


	public VirusScannerCheckResult (boolean ready, String message)
	{
		this.ready = ready;
		this.message = message;
	}


	public boolean isReady ()
	{
		return ready;
	}


	public String getMessage ()
	{
		return message;
	}

}
