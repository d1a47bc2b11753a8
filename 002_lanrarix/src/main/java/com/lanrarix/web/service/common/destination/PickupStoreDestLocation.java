/*
 * Builds and parses pickup storage paths that hide an account environment id and an expiry
 * duration inside a random UUID. encode scatters the characters of "<id>-<expiry>" through the
 * UUID, puts a length header and the expiry in front, appends the file name, and returns an
 * instance that holds only that path. decode removes the scattered characters in the reverse order
 * of their insertion and returns an instance that holds only the parsed parts, with path left
 * null. main round-trips many generated values through both methods and checks that they agree.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.UUID;

public class PickupStoreDestLocation {
	private static final Logger log = LogManager.getLogger(PickupStoreDestLocation.class);
	
	/**
	 * Set only by decode; an instance made by encode keeps 0 here and null in the other parsed
	 * fields.
	 */
	private final long accountEnvId;
	private final String randomElement;
	private final String expiryString;
	private final String fileName;
	/**
	 * Set only by encode; decode leaves it null.
	 */
	private final String path;
	
	private PickupStoreDestLocation(String pathPrefix, long accountEnvId, String randomElement, String expiryString, String fileName) {
		this.accountEnvId = accountEnvId;
		this.randomElement = randomElement;
		this.expiryString = expiryString;
		this.fileName = fileName;
		this.path = null;
	}
	
	private PickupStoreDestLocation(String path) {
		this.accountEnvId = 0L;
		this.randomElement = null;
		this.expiryString = null;
		this.fileName = null;
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	public static PickupStoreDestLocation encode(String expiryDuration, Long accountEnvId, String fileName) {
		if (StringUtilities.isEmpty(expiryDuration)) throw new IllegalArgumentException("The expiryDuration cannot be blank");
		if (StringUtilities.isEmpty(fileName)) throw new IllegalArgumentException("The fileName cannot be blank");
		// accountEnvId must be non-null, because this comparison unboxes it.
		if (accountEnvId < 0) throw new IllegalArgumentException("The env id must be >= 0");
		
		String baseUUID = UUID.randomUUID().toString();
		StringBuilder sb = new StringBuilder();
		sb.append(baseUUID);
		
		String hidden = accountEnvId + "-" + expiryDuration;
		
		// The UUID string has 36 characters and each hidden character goes two positions further
		// in than the last, so the hidden text may be at most 18 characters long.
		if (baseUUID.length() < (hidden.length() * 2)) throw new IllegalArgumentException("The accountEnvId and expiry duration string are too long to encode");
		// Even-indexed characters go in from the front at 0, 4, 8 and so on, and odd ones go 2, 6,
		// 10 and so on before the current end. For "7-5d" in a 36-character UUID: '7' at 0, '-' at
		// 35 of 37, '5' at 4, and 'd' at 33 of 39.
		for(int i=0; i<hidden.length(); i++) {
			char ch = hidden.charAt(i);
			int offset = i * 2;
			
			if (i%2 == 0) {
				sb.insert(offset, ch);
			} else {
				sb.insert(sb.length() - offset, ch);
			}
		}
		
		// prefix with the length of the string length of the hidden str
		int extractLenLen = String.valueOf(hidden.length()).length();
		// The header is the digit count of the hidden length, a dash, then the length itself, so 4
		// hidden characters give "1-4" and 12 give "2-12"; decode reads the digit count first to
		// know how many length digits follow.
		String hiddenLenStr = extractLenLen+"-"+String.valueOf(hidden.length());
		
		sb.insert(0, hiddenLenStr);
		
		
		// append file name
		sb.append("/").append(fileName);
		
		// add expiry string
		sb.insert(0, '/').insert(0, expiryDuration);
		
		// Example of the full path: "5d/1-4<40 mixed characters>/report.pdf".
		String combined = sb.toString();
		return new PickupStoreDestLocation(combined);		
	}
	
	public static PickupStoreDestLocation decode(String path) {
		try {
			// parse the startDir ... will be expiry duration
			StringBuilder sb = new StringBuilder(path);
			// Everything after the last slash is the file name. Everything up to the first slash
			// is the leading expiry copy, which is dropped; the expiry is read from the hidden
			// text instead.
			int lastSlashIdx = path.lastIndexOf('/');
			String fileName = path.substring(lastSlashIdx+1);
			sb.delete(lastSlashIdx, sb.length());
			int firstSlashIdx = path.indexOf('/');
			sb.delete(0, firstSlashIdx+1);
			
			// prefix with the length of the string length of the hidden str
			int dashIdx = sb.toString().indexOf('-');
			int hiddenLenStrLen = Integer.parseInt(sb.toString().substring(0, dashIdx));
			String remain = sb.substring(dashIdx+1);
			String hiddenLenStr = remain.substring(0, hiddenLenStrLen);
			remain = remain.substring(hiddenLenStrLen);
			
			StringBuffer extractHidden = new StringBuffer();
			StringBuffer working = new StringBuffer(remain);
			int hiddenLen = Integer.parseInt(hiddenLenStr);
			// Walking from the last index to the first means each removal sees the buffer length
			// that existed just after that character was inserted. With a 40-character body for
			// "7-5d", i=3 reads index 40-6-1=33, which matches encode's insert at 33.
			for(int i=hiddenLen-1; i>=0; i--) { // looking for ordered chars
				int offset = i * 2;
				
				char ch;
				if (i%2 == 0) { // even index
					ch = working.charAt(offset);
					working.deleteCharAt(offset);
				} else {
					ch = working.charAt(working.length()-offset-1);
					working.deleteCharAt(working.length()-offset-1);
				}
				
				extractHidden.insert(0, ch);
			}
			
			// split the hidden into accountEnvId and expiry duration string
			String[] split = extractHidden.toString().split("-");
			long accountEnvId = Long.valueOf(split[0]);
			String expiryString = split[1];
			String randomElement = working.toString();
			String pathPrefix = null;
			
			PickupStoreDestLocation loc = new PickupStoreDestLocation(pathPrefix, accountEnvId, randomElement, expiryString, fileName);
			return loc;
		} catch(RuntimeException e) {
			log.error("Failed to extract file location", e);
			throw new IllegalArgumentException("Failed to extract file location");
		}		
		
	}

	/**
	 * Used by main; throws a RuntimeException naming both values when they differ.
	 */
	private static void assertEquals(long one, long two) {
		if (one != two) throw new RuntimeException(one+" <> "+two);		
	}

	private static void assertEquals(String one, String two) {
		if (one == null) { if (two != null) throw new RuntimeException(one+" <> "+two); }
		else { if (two == null) throw new RuntimeException(one+" <> "+two); }
		
		if (!one.equals(two)) throw new RuntimeException(one+" <> "+two);
	}

	/** the account env id */
	public long getAccountEnvId() {
		return accountEnvId;
	}

	/** an unguessable random element */
	public String getRandomElement() {
		return randomElement;
	}

	/** The expiry string for the file location */
	public String getExpiryString() {
		return expiryString;
	}

	/** file name part of the location */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Round-trips 30001 combinations, cycling durations and extensions by index with random file
	 * names, and stops with a RuntimeException at the first mismatch.
	 */
	public static void main(String[] args) {
		String[] durations = new String[] { "1d", "5d", "30d" };
		String[] extensions = new String[] { ".doc", ".pdf", ".zip", "" };
		
		for(int i=1; i<=30001; i++) {
			String duration = durations[i%(durations.length)];
			String fileName = "result"+(Math.random()*12325345)+extensions[i%extensions.length];
			Long accountEnvId = Long.valueOf(i);
			
			// make the location
			PickupStoreDestLocation loc = PickupStoreDestLocation.encode(duration, accountEnvId, fileName);
			System.out.println("encoded to:"+loc);
			
			// now decode it
			loc = PickupStoreDestLocation.decode(loc.path);
			
			// check everything 
			assertEquals(duration, loc.expiryString);
			assertEquals(fileName, loc.fileName);
			assertEquals(accountEnvId, loc.accountEnvId);
			
			System.out.println("good:"+loc);
		}
	}

	@Override
	public String toString() {
		return "PickupLocation [accountEnvId=" + accountEnvId + ", randomElement=" + randomElement + ", expiryString="
				+ expiryString + ", fileName=" + fileName + ", url=" + path + "]";
	}
	
}
