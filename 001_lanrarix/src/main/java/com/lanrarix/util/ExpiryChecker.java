package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

/** Class to check for expiry. */
public class ExpiryChecker {

	private static final Logger log = LogManager.getLogger(ExpiryChecker.class);
	
	/** The permutation for the expiry date */
	protected static final int[] permutation = {
		34, 0, 33, 23, 26, 6, 17, 22, 5, 16, 20, 4, 2, 11, 27, 21, 24, 14, 10, 19, 9, 15, 1,
			25, 7, 12, 32, 8, 31, 35, 3, 18, 30, 28, 29, 13
		};

	/** The default digest value if an exception occurs */
	static final String defaultDigest = "DXBBD2F";
	
	private static volatile boolean loaded = false;
	private static Date expiryDate = null;
	
	/** Load the version. */
	private static final void loadVersion() {
    	if(!loaded) {
    		// Set before reading, so a failed or invalid load is not retried until reset() runs.
    		loaded = true;
	    	InputStream is = null;
	    	BufferedReader reader = null;
	    	
	    	Class cls = ExpiryChecker.class;
	    	is = cls.getClassLoader().getResourceAsStream(Constants.VERSION_RESOURCE.
	    			toString());
    		reader = new BufferedReader(new InputStreamReader(is));
    		StringBuffer fileBody = new StringBuffer();
    		String line = null;
    		try {
	    		while((line=reader.readLine()) != null) {
	    			fileBody.append(line).append('\n');
	    		}
	    		Version version = new Version(fileBody.toString());
				initExpiryDate(version.getVersionKey().trim(), version.getVersionLine(), version.getRevisionLine());
	    	} catch (IOException e) {
	    		log.error(Constants.VERSION_LOAD_ERROR + e.getMessage());
	    	} finally {
	    		FileUtilities.close(reader);
	    	}
    	}		
	}
	
	/** Reset the "loaded" state and "expiry date" state of this Expiry. */
	static void reset() {
		// Lets the next isExpired call read the version resource again.
		expiryDate = null;
		loaded=false;
	}
	
	/** Sets up the expiry date given version info. 
	 * @param version is the whole version.
	 */
	static void initExpiryDate(String version, String versionJar, String versionJar2) {
		Date result = computeExpiryDate(version, versionJar, versionJar2);

		// An invalid key leaves any earlier expiryDate in place.
		if (result == null) {
			log.error(Constants.INVALID_VERSION_KEY);
			System.out.println(Constants.INVALID_VERSION_KEY);
		} else {
			expiryDate = result;
		}

	}

	/** Computes the expiry date given version info. Using version to compute the expiry date 
	 * @param version is the whole version.
	 * @returns null for incorrect or corrupted data, or the date.
	 */
	static Date computeExpiryDate(String version, String versionJar, String versionJar2) {
	
		// At least 10 chars keeps the digest slice non-empty. A 10-char key gives day 0-1, digest
		// 2-3, year 4-7 and month 8-9.
		if (version == null || version.length() < 10) {
			return null;
		} else {
			if (versionJar == null || "".equals(versionJar)) {
				return null;
			}
			if (versionJar2 == null || "".equals(versionJar2)) {
				return null;
			}
		}
		
		// Compute the key values for date of the expiry
		final int[] idxs = Permuter.deriveIndexes(permutation); 
		
		// Apply the indexes for date of expiry		
		char[] key = Permuter.permute(Permuter.permute(version.toCharArray(), idxs), idxs);
		
		// Layout of the unscrambled key. For length 36: day at 0-1, digest at 2-29, year at 30-33,
		// month at 34-35.
		String day = new String(key, 0, 2);
		String month = new String(key, key.length - 2, 2);
		String year = new String(key, key.length - 6, 4);
		String digest = new String(key, 2, key.length - 8);		

		// The digest covers year, month, day and both version lines in this order, so reordering
		// changes every expected value.
		String chk = year + month + day + versionJar + versionJar2;
		
		String expectedDigest = "DXBBD2F"; // value doesn't matter
		try {
			expectedDigest = DigestUtilities.digest(new ByteArrayInputStream(
					chk.getBytes()));
		} catch (IOException e) {
			log.warn(e);
		}
		
		if (expectedDigest.equals(digest)) {
			Calendar cal = Calendar.getInstance();
			// clear() drops the current time, so the result is midnight of that day in the default
			// time zone.
			cal.clear();
			cal.set(Calendar.YEAR, Integer.parseInt(year));
			cal.set(Calendar.MONTH, Integer.parseInt(month));
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
			
			return cal.getTime();
		} else {
			return null;
		}
	}
	
	static final boolean isExpired(Date date) {
		loadVersion();
		if (expiryDate != null) {
			// Expired when the expiry instant is at or before date. With no valid expiry date,
			// nothing expires.
			return !expiryDate.after(date);
		} else {
			return false;
		}
	
	}
    
	
	public static void main(String[] args) {
		
		loadVersion();
	}

}
