/*
 * Asks a ClamAV daemon over a TCP socket to scan a file by its absolute path or to answer a ping.
 * Each call opens a new connection, sends one UTF-8 command, reads the reply with readAll and
 * closes the socket in finally. The daemon opens the file by path itself, so it must see that same
 * path.
 */
package com.lanrarix.service.security.virusscan.impl;

import com.lanrarix.service.security.virusscan.VirusScanResult;
import com.lanrarix.service.security.virusscan.VirusScanner;
import com.lanrarix.service.security.virusscan.VirusScannerCheckResult;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ClamAvScanner implements VirusScanner
{

	private String hostName;
	private int port;

	/**
	 * Read timeout in milliseconds, 60 * 1000 = 60 seconds, set once the connection is open.
	 */
	private final int DEFAULT_TIMEOUT = 60 * 1000;
	private final String DEFAULT_ENCODING = "UTF-8";

	private static final Logger log = LogManager
		.getLogger (ClamAvScanner.class);


	/**
	 * params needs the host first and the port as a decimal string second; fewer entries or a
	 * non-numeric port make construction fail.
	 */
	public ClamAvScanner (String [] params)
	{
		hostName = params [0];
		port = Integer.parseInt (params [1]);
	}


	@Override
	public VirusScanResult scan (File f) throws IOException
	{
		Socket socket = null;
		try
		{

			socket = new Socket (hostName, port);
			OutputStream outs = new BufferedOutputStream (
				socket.getOutputStream ());
			socket.setSoTimeout (DEFAULT_TIMEOUT);

			String ScanCmd = "SCAN " + f.getAbsolutePath ();
			outs.write (ScanCmd.getBytes (DEFAULT_ENCODING));
			outs.flush ();

			InputStream response = socket.getInputStream ();
			byte [] reply = readAll (response);
			String r = new String (reply, DEFAULT_ENCODING);
			// Removing the path first stops a file name containing OK or FOUND from swaying the
			// verdict.
			String trimmed = r.replace (f.getAbsolutePath (), "");
			// Only a reply with OK and no FOUND counts as clean; any other reply, including error
			// text, is reported as a virus, with the raw reply kept as the private message.
			if (trimmed.contains ("OK") && !trimmed.contains ("FOUND"))
			{
				return new VirusScanResult (false,
					"No virus(es) found in File", r);
			}
			else
			{
				return new VirusScanResult (true, "Virus(es) found in File", r);
			}

		}
		catch (IOException e)
		{
			log.error ("IOException seeking virus scan", e);
			throw e;
		}
		finally
		{
			if (socket != null)
			{
				try
				{
					socket.close ();
				}
				catch (IOException e)
				{
					// swallow this log it
					log.info ("error closing socket", e);
				}
			}
		}

	}


	@Override
	public VirusScannerCheckResult checkReadyStatus () throws IOException
	{
		Socket socket = null;
		try
		{
			socket = new Socket (hostName, port);
			OutputStream outs = new BufferedOutputStream (
				socket.getOutputStream ());
			socket.setSoTimeout (DEFAULT_TIMEOUT);

			String ScanCmd = "PING";
			outs.write ("PING".getBytes (DEFAULT_ENCODING));
			outs.flush ();

			InputStream response = socket.getInputStream ();
			byte [] reply = readAll (response);
			String r = new String (reply, DEFAULT_ENCODING);
			if (r.contains ("PONG"))
			{
				return new VirusScannerCheckResult (true, r);
			}
			else
			{
				return new VirusScannerCheckResult (false, r);
			}

		}
		catch (ConnectException ce)
		{
			// A refused connection becomes a not-ready result instead of an exception; timeouts
			// and other I/O errors still reach the caller.
			String err = "Could not connect to ClamAV";
			log.error (err, ce);
			return new VirusScannerCheckResult (false, err);
		}
		catch (SocketTimeoutException ste)
		{
			log.error ("Timed out waiting for response", ste);
			throw ste;
		}
		finally
		{
			if (socket != null)
			{
				try
				{
					socket.close ();
				}
				catch (IOException e)
				{
					// swallow this log it
					log.info ("error closing socket", e);
				}
			}
		}

	}


	private static byte [] readAll (InputStream is) throws IOException
	{
		ByteArrayOutputStream tmp = new ByteArrayOutputStream ();
		byte [] buf = new byte [4096];

		int read = 0;
		// Reading ends at end of stream or as soon as available reports no buffered bytes after a
		// read, so the result holds only what had arrived by then.
		do
		{
			read = is.read (buf);
			// read is -1 when the stream has ended
			if (read > 0)
			{
				tmp.write (buf, 0, read);
			}
		}
		while (read > 0 && is.available () > 0);
		return tmp.toByteArray ();
	}

}
