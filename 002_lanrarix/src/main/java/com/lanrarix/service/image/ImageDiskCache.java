package com.lanrarix.service.image;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static disk store for images under ./imageStore, resolved against the process working directory.
 * Every path given to the methods below is relative to that root.
 */
public class ImageDiskCache
{
	private static final Logger log = LogManager.getLogger (ImageDiskCache.class);

	private static final File CACHE_BASE = new File ("./imageStore");

	private static boolean initialised = false;


	/**
	 * Acts once per initialised state. The first call deletes the whole directory, so nothing
	 * cached earlier survives. It throws if the root cannot be written after being recreated.
	 */
	public synchronized static void initialise () throws IOException
	{
		if (!initialised)
		{
			log.info ("Image disk cache initialising at root=" + CACHE_BASE
				.getAbsolutePath ());

			// delete the directory completely

			FileUtilities.deleteRecursively (CACHE_BASE);
			log.info ("Image disk cache wiped");

			if (!CACHE_BASE.exists ()) CACHE_BASE.mkdirs ();

			if (!CACHE_BASE.canWrite ())
				throw new IOException ("Unable to write to image disk cache:"
					+ CACHE_BASE.getCanonicalPath ());

			initialised = true;
		}
	}


	public static synchronized void shutdown ()
	{
		if (initialised)
		{
			initialised = false;
		}
	}


	public static synchronized boolean isInitialised ()
	{
		return initialised;
	}


	/**
	 * shutdown clears the flag, so a restart always wipes the store again.
	 */
	public static synchronized void restart () throws IOException
	{
		shutdown ();
		initialise ();
	}


	public static boolean has (String path)
	{
		return getFile (path).exists ();
	}


	/**
	 * Store this input stream to the specified location. This method will not close the input
	 * stream.
	 * 
	 * @param path The path to place.
	 * @param in The input stream containing the data. The caller is responsible for closing this.
	 * @throws IOException
	 */
	public static void store (String path, InputStream in) throws IOException
	{
		// Any existing file is removed before writing, so a store replaces earlier content for the
		// same path.
		File newFile = getFile (path);

		delete (newFile);

		FileOutputStream out = new FileOutputStream (newFile);
		try
		{
			FileUtilities.streamOut (in, out, new byte [8192]);
		}
		finally
		{
			FileUtilities.close (out);
		}
	}


	public static void delete (String path)
	{
		File newFile = getFile (path);
		delete (newFile);
	}


	/**
	 * Retries up to 5 times, 3 seconds apart, so a stuck file can block the caller for about 15
	 * seconds. An interrupt stops the retries.
	 */
	private static void delete (File file)
	{
		if (file.exists ())
		{
			int i = 0;
			while (i < 5 && (!FileUtilities.delete (file)))
			{
				log.info ("Unable to delete cached image:" + file.getPath ()
					+ "\" will try again.");
				try
				{
					Thread.sleep (3000);
					i++;
				}
				catch (InterruptedException e)
				{
					log.info ("Sleep interrupted", e);
					return;
				}
			}
		}
	}


	/**
	 * Gets a stream for the specified path.
	 * 
	 * @param path The path to get.
	 * @return The stream for the specified path - the caller is responsible for closing this
	 *         stream.
	 */
	public static InputStream getStream (String path) throws IOException
	{
		// Returns null, not an exception, when the path has no cached file.
		InputStream in = null;
		File file = getFile (path);
		if (file.exists ())
		{
			in = new FileInputStream (file);
		}

		return in;
	}


	/**
	 * Gets the file for the specified path. This must only be used so that the caller can check for
	 * the exsitance of the file. The caller must not attempt to read or write to this file!
	 * 
	 * @param path The path to get.
	 * @return A file that identifies the specified path.
	 */
	public static File getFile (String path)
	{
		return new File (CACHE_BASE, path);
	}

}
