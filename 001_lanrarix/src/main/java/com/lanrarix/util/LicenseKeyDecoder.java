/*
 * Turns a license key and optional site details into a KeyedFeatures, with decodeKey running every
 * step in order. It rejects one fixed pattern, checks a four-character MD5 prefix appended to the
 * key, and strips the dashes. It then reorders the rest through ArrayMapper and compares its
 * trailing nine characters with an MD5 prefix of the site details. It reorders again and subtracts
 * the MAPPING_CHARS offsets to recover a fixed-width digit string, whose fields are parsed and
 * checked. Every failure waits five seconds and ends as InvalidKeyException.
 */
package com.lanrarix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class LicenseKeyDecoder {
	static final String DEFAULT_SITE_HASH = "FD2RE2AN3";
		
	public static final KeyedFeatures decodeKey(String key, String siteDetails) throws InvalidKeyException {
		try {
			// reject known bad keys
			specialKeyChecks(key);
			// split off the trailing hash and check it against the rest of the key
			int len = key.length();
			// The last four characters are the hash, and the separator before them is dropped
			// along with it.
			String md5 = key.substring(len-4, len);
			key = key.substring(0, len-5);
			validateHash(md5, key);
			
			// remove all the dashes
			StringBuffer sb = new StringBuffer();
			// Indices 4, 9, 14 and so on are skipped, so ABCD-EFGH becomes ABCDEFGH.
			for(int i=0; i<key.length(); i++) {
				if ((i+1)%5!=0)
					sb.append(key.charAt(i));
			}
			
			// distil...
			char[] working = ArrayMapper.map(
				sb.toString().toCharArray(),
				ArrayMapper.reverseMapping(MAPPING_POSITION)
			);
			// The last nine characters, the length of DEFAULT_SITE_HASH, are the site hash carried
			// in the key; working2 keeps the rest for decoding.
			char[] working2 = new char[working.length -
				DEFAULT_SITE_HASH.length()];
			String keySiteMd5 = "";
			for (int i=0; i<working.length; i++) {
				if (i<working.length -
						DEFAULT_SITE_HASH.length()) {
					working2[i] = working[i];
				} else {
					keySiteMd5 = keySiteMd5 + working[i];					
				}
			}
			String givenSiteMd5;
			// Blank or missing site details must match a key made with DEFAULT_SITE_HASH;
			// otherwise the expected value is the first nine characters of the uppercase MD5 of
			// the site text.
			if (siteDetails==null || "".equals(siteDetails.trim())) {
				givenSiteMd5 = DEFAULT_SITE_HASH;
			} else {
				givenSiteMd5 = getHash(siteDetails, 
						DEFAULT_SITE_HASH.length(), 
						DEFAULT_SITE_HASH);
			}
			if (!givenSiteMd5.equals(keySiteMd5)) {
				throw new InvalidKeyException(
					Scrambler.MSG_SITE_DETAILS_ARE_INVALID.toString()
				);
			}

			// Each transfer overwrites the old array with random characters before replacing it:
			// first the site hash is dropped, then the second reordering is applied.
			working = cleanTransfer(
				working,
				working2
				);

			working = cleanTransfer(
				working,
				ArrayMapper.map(
					working,
					ArrayMapper.reverseMapping(MAPPING_POSITION)
				)
			);
			// unmunge
			char[] unmunged = new char[MAPPING_CHARS.length];
			for (int i=0; i<unmunged.length; i++) {
				// Subtracting each position's MAPPING_CHARS offset turns a letter into a digit:
				// with offset 'A', 'C' gives '2'.
				unmunged[i] = (char)(working[i]+'0'-MAPPING_CHARS[i]);
			}

			// get the useful fields
			String expiryDateStr = new String(unmunged,0,8);
			// Widths 8, 3, 1, 8, 3, 4 and 1 use all 28 unmunged characters in order.
			String nConvertersStr = new String(unmunged,8,3);
			String throttleLevelStr = new String(unmunged,11,1);
			String genDateStr = new String(unmunged,12,8);
			String updateMonthsStr = new String(unmunged,20,3);
			String maxTemplatesStr = new String(unmunged,23,4);
			String tornadoKeyStr = new String(unmunged,27,1);
			
			SimpleDateFormat sdf =  new SimpleDateFormat("ddMMyyyy");
			Date expiryDate = sdf.parse(expiryDateStr);
			int nConverters = Integer.parseInt(nConvertersStr);
			int throttleLevel = Integer.parseInt(throttleLevelStr);
			Date generatedDate = sdf.parse(genDateStr);
			
			int updateMonths = Integer.parseInt(updateMonthsStr);
			// Three digits then an exponent, so 0153 decodes to 15000 and 0000 to 0.
			int maxTemplates = nDigitValueWithExponentToNumber(maxTemplatesStr);
			boolean tornadoKey = tornadoKeyStr.equals("B");
			
			// trivial sanity checks
			if (throttleLevel<0 || throttleLevel>2) {
				throw new InvalidKeyException();
			}
			// Whether this class can be loaded decides which keys pass: if it loads, only Tornado
			// keys pass; if not, Tornado keys pass only when the LKE_INVOKED system property is
			// set.
			boolean tornadoDetected = false;
			try {
				Class.forName("com.lanrarix.webserver.server.TornadoInit");
				tornadoDetected = true;
			} catch (Exception e) {
				tornadoDetected = false;
			}
			if (tornadoDetected) {
				if (!tornadoKey) {
					throw new InvalidKeyException(
						Scrambler.TORNADO_KEY_NOT_VALID.toString()
					);
				}
			} else {
				if (tornadoKey && System.getProperty(Scrambler.LKE_INVOKED.toString())==null) {
					// not running with tornado
					throw new InvalidKeyException(
						Scrambler.TORNADO_KEY_ONLY_VALID.toString()
					);
				}
			}

			return new KeyedFeatures(
				expiryDate,
				nConverters,
				throttleLevel,
				generatedDate,
				updateMonths,
				siteDetails,
				maxTemplates,
				tornadoKey
			);
		} catch (RuntimeException e) {
			// Short keys, bad digits and index errors arrive here as RuntimeExceptions.
			sleep(5);
			throw new InvalidKeyException(e);
		} catch (ParseException e) {
			sleep(5);
			throw new InvalidKeyException(e);
		} catch (InvalidKeyException e) {
			sleep(5);
			throw e;
		}
	}
	
	private static void sleep(int secs) {
		try {
			// Interruption and any other exception are ignored, so the wait can end early.
			Thread.sleep(secs*1000);
		} catch (Exception e) { //zap
		}
	}
	
	/**
	 *
	 * format of input string: Xyyyz where
	 * 
	 * X is any digit
	 * y is any digit
	 * z the exponent, 0 means multiply by 10^0, 1 by 10^1 and so on
	 * 
	 * e.g 151 represents 15 * 10^1 = 150
	 * to represent 0, must supply 000
	 * 
	 * @param nDigitValWithExponentStr
	 * @return the decoded number
	 */
	static int nDigitValueWithExponentToNumber(String nDigitValWithExponentStr) {
		// The last character is the exponent and the rest the value; Math.pow works in double and
		// the product is cast back to int.
		int exponent = Integer.parseInt(nDigitValWithExponentStr.substring(
			nDigitValWithExponentStr.length()-1,
			nDigitValWithExponentStr.length()));
		int value = Integer.parseInt(nDigitValWithExponentStr.substring(
			0, nDigitValWithExponentStr.length()-1));
		int realValue = (int)(value*Math.pow(10,exponent));
		return realValue;
	}

	/**
	 * Falls back to defaultHash if hashing throws IOException or the digest is shorter than len.
	 */
	private static String getHash(String source, int len, String defaultHash) {
		try {
			String md5 = MD5Utilities.digest(
				MD5Utilities.getMD5Digest(),
				new ByteArrayInputStream(source.getBytes("UTF-8")));
			md5 = md5.toUpperCase();
			if (md5==null || md5.length()<len) {
				return defaultHash;
			} else {
				return md5.substring(0, len);	
			}
		} catch (IOException e) {
			return defaultHash;
		}
	}
	/**
	 * Overwrites toClean with random data and returns newData, so that
	 * intermediate key data does not linger in memory.
	 * 
	 * @param toClean the array to overwrite
	 * @param newData the array to return
	 */
	private static char[] cleanTransfer(char[] toClean, char[] newData) {  
		if (toClean!=null) {
			for (int i=0; i<toClean.length; i++) {
				toClean[i] = (char)(Math.random()*(double)Character.MAX_VALUE);
			}
		}
		return newData;
	}

	/**
	 * The hash must equal the first four uppercase hex characters of the MD5 of the key body.
	 */
	private static final void validateHash(String hash, String key) throws InvalidKeyException {
		String test = null;
		try {
			String md5 = MD5Utilities.digest(
				MD5Utilities.getMD5Digest(),
				new ByteArrayInputStream(key.getBytes("UTF-8")));
			md5 = md5.toUpperCase();
			if (md5!=null && md5.length()>=4) {
				test = md5.substring(0,4);
			}	
		} catch (IOException e) {
			// just continue with test == null
		}
		if (test==null || test.equals(hash)) {
			;//OK
		} else {
			throw new InvalidKeyException();
		}
	}
	/**
	 * Keys shorter than 27 characters throw ArrayIndexOutOfBoundsException here, which decodeKey
	 * turns into InvalidKeyException.
	 */
	private static final void specialKeyChecks(String key) throws InvalidKeyException {
		char[] chars = key.toCharArray();
		if (chars[17]=='\''&&chars[24]=='h'&&
			chars[6]==' '  &&chars[10]=='y'&&
			chars[19]==' '  &&chars[26]=='r'&&
			chars[8]=='u'  &&chars[12]=='n'&&
			chars[21]=='r'  &&chars[2]=='i'&&
			chars[11]=='a'  &&chars[14]=='t'&&
			chars[23]=='t'  &&chars[4]=='i'&&
			chars[13]=='i'  &&chars[16]=='a'&&
			chars[1]=='h'  &&chars[7]=='P'&&
			chars[15]=='y'  &&chars[18]=='s'&&
			chars[3]=='l'  &&chars[9]=='n'&&
			chars[19]==' '  &&chars[20]=='b'&&
			chars[5]=='p'  &&chars[22]=='o'&&
			chars[25]=='e'  &&chars[0]=='P'
		) {
			throw new InvalidKeyException("Alder");
		}
	}
	
	/**
	 * Holds each index from 0 to 29 exactly once, and decodeKey uses it reversed for both
	 * reorderings.
	 */
	protected static final int[] MAPPING_POSITION = new int[]
		{28,24,19,7,6,25,0,14,5,10,
		 15,9,20,13,18,16,21,27,17,26,
		 29,4,2,1,8,22,3,11,12,23};

	protected static final char[] MAPPING_CHARS = new char[]
		{'A','D','L','M','Q','B','C','D','A','I',
	     'A','A','J','G','K','E','O','A','N','P',
	     'D','J','H','E','F','L','H','B'};

	static {
		// each mapping char plus any digit must stay within 'A'..'Z'
		for(int i=0; i<MAPPING_CHARS.length; i++) {
			// 'Q' plus 9 is 'Z', so any larger offset fails class initialisation.
			if (MAPPING_CHARS[i] + 9 > 'Z') {
				throw new IllegalStateException(
					"Mapping chars bad idx=" + i + " '" + MAPPING_CHARS[i] +"'" +
					".  Largest allowed = '" +
					'Q'
					+ "'"
				);
			}
		}
	}
	/**
	 * Prints a random ordering of 0 to 29, laid out like MAPPING_POSITION; the first line holds
	 * eleven numbers because the first break comes after index 10.
	 */
	public static void main (String[] args) {
		int size = 30;
		List list = new ArrayList();
		for (int i=0; i<30; i++) {
			list.add(new Integer(i));	
		}
		List list2 = new ArrayList();
		while (!list.isEmpty()) {
			int rndLoc = (int)(Math.random()*list.size());
			if (rndLoc<list.size()) {
				list2.add(list.remove(rndLoc));
			}
		}
		for (int i=0; i<list2.size(); i++) {
			System.out.print(list2.get(i)+", ");
			if (i>0 && i%10==0) {
				System.out.println();
			}
		}
	}
}
