package com.lanrarix.service.id;

import com.lanrarix.util.Base36Util;
import com.lanrarix.web.service.util.MD5Utilities2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Public ID is the obfuscated form of a database id.
 * <p>
 * Method
 * </p>
 * <ol>
 * 	<li>multi Luhn the number, adding 3 checksum digits and a record of their positions
 * 	<li>convert the number to a base 10 string in REVERSE
 * 	<li>generate 1 random non-zero digit and place it leftmost
 * 	<li>turn back into a number and convert to base 36
 * 	<li>run MD5 on that string and add 2 of its characters at each end
 * 	<li>prepend 3 random characters and append any short suffix
 * </ol>
 */
public class PublicId implements PublicIdSupplier {
	
	@Override
	public String generatePublicId(final long id, final String shortPrefix) {
		return generatePublicIdAsString(id, shortPrefix);
	}
	
	/**
	 * The suffix goes after the encoded id and must use Base36 characters; null means no suffix.
	 */
	public static String generatePublicIdAsString(long id, final String shortSuffix) {
		validateShortSuffix(shortSuffix);
		// now we add the Luhn checksum digits
		id = multiluhn(id);
		// turn into a string in reverse
		StringBuilder puid = new StringBuilder();
		String ridStr = new StringBuilder(String.valueOf(id)).reverse().toString();
		// The random digit is 1 to 9, so zeros that end the id, and lead it after reversing,
		// survive the numeric conversion below.
		puid.append(rndDigits(1, true));
		for(int i=0; i<ridStr.length(); i++) {
			puid.append(ridStr.charAt(i));
		}
		if(puid.charAt(0) == '0') {
			// a leading zero would be lost when converting to a number
			throw new IllegalStateException("Cannnot generate for zero terminated");
		}
		
		// encode in base36
		long val = Long.valueOf(puid.toString());
		String publicIdStr = Base36Util.fromBase10(val);
		
		try {
			String md5 = MD5Utilities2.getMD5Hash(new ByteArrayInputStream(publicIdStr.getBytes()));
			// The MD5 characters are placed second-last, first, body, second, last. extractId
			// reads them back in this order, so both must change together.
			publicIdStr = "" + md5.charAt(md5.length()-2) + md5.charAt(0) + publicIdStr + md5.charAt(1) + md5.charAt(md5.length()-1);
			publicIdStr = publicIdStr.toUpperCase();
			// add 3 random chars in front and any shortSuffix at the end.
			publicIdStr = ""+Base36Util.randomCharacter()+Base36Util.randomCharacter()+Base36Util.randomCharacter()+publicIdStr+(shortSuffix == null ? "" : shortSuffix);
			return publicIdStr;
		} catch (IOException e) {
			publicIdStr = null;
			throw new IllegalStateException("Unable to encode - md5 error", e);
		}
	}
	
	private static void validateShortSuffix(final String shortSuffix) {
		if(shortSuffix != null) {
			char[] allowed = Base36Util.getAlphabet();
			for(int i=0; i<shortSuffix.length(); i++) {
				char ch = shortSuffix.charAt(i);
				boolean found = false;
				for(int j=0; j<allowed.length; j++) {
					if(ch == allowed[j]) {
						found = true;
						break;
					}
				}
				if(!found) {
					throw new IllegalStateException("shortSuffix must use the Base36 characters");
				}
			}
		}
	}
	
	/**
	 * Any runtime failure, including a checksum or MD5 mismatch, surfaces only as
	 * IllegalStateException "Invalid id" with no cause.
	 */
	public static long extractId(String publicId, final String shortSuffix) {
		validateShortSuffix(shortSuffix);
		try {
			// remove 3 leading random characters
			publicId = publicId.substring(3);
			if(shortSuffix != null) {
				publicId = publicId.substring(0, publicId.length()-shortSuffix.length());
			}
			// grab the MD5 characters
			String md5Bits = ""+publicId.charAt(0)+publicId.charAt(1)+publicId.charAt(publicId.length()-2)+publicId.charAt(publicId.length()-1);
			publicId = publicId.substring(2, publicId.length()-2);
			// check the MD5 characters
			try {
				String md5 = MD5Utilities2.getMD5Hash(new ByteArrayInputStream(publicId.getBytes()));
				String checkMd5Bits = ""+md5.charAt(md5.length()-2) + md5.charAt(0) + md5.charAt(1) + md5.charAt(md5.length()-1);
				checkMd5Bits = checkMd5Bits.toUpperCase();
				if(!checkMd5Bits.equals(md5Bits)) {
					throw new IllegalStateException("bad decode");
				}
			} catch (IOException e) {
				throw new IllegalStateException("Unable to encode - md5 error", e);
			}
			
			// now we do the reverse
			String orig = Base36Util.toBase10(publicId);
			// chop off 1st digit, it's random
			orig = orig.substring(1);
			StringBuilder sb = new StringBuilder(orig);
			sb.reverse();
			long luhnEncId = Long.valueOf(sb.toString());
			return reverseMultiluhn(luhnEncId);
		} catch(RuntimeException e) {
			throw new IllegalStateException("Invalid id");
		}
	}
	
	private static String rndDigits(final int count, final boolean excludeZero) {
		if(count == 0) return "";
		if(count == 1)  return String.valueOf(rndDigit(excludeZero));
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<count; i++) {
			sb.append(rndDigit(excludeZero));
		}
		return sb.toString();
	}
	
	private static short rndDigit(final boolean excludeZero) {
		if(excludeZero) {			
			// Gives 1 to 9 when zero is excluded, else 0 to 9.
			return (short)((Math.random() * 9) + 1);
		} else { 
			return (short)(Math.random()*10);
		}
	}

	private static long addToRight(final long value, final long digit) {		
		return (value * 10) + digit;
	}
	
	/**
	 * Prepends a digit, e.g. 123 with 5 gives 5123.
	 */
	private static long addToLeft(long value, final long digit) {
		int digits = (int)((Math.log10(value)) + 1);
		value += Math.pow(10, digits) * digit;
		return value;
	}
	
	/**
	 * Runs three rounds. A check digit under 5 is appended on the right and bit i is set;
	 * otherwise the digit is prepended. The 3-bit record, 1 to 7, or 8 standing for 0, then becomes the leftmost digit.
	 */
	private static long multiluhn(long value) {
		byte leftRightRecord = 0;
		for(int i=0; i<3; i++) {
			// compute the checksum digit
			long cksum = LuhnChecksum.computeSumDigit(value);
			if(cksum < 5) {
				// add to right
				value = addToRight(value, cksum);
				leftRightRecord |= 1 << i;
			} else {
				// add to left
				value = addToLeft(value, cksum);
			}
		}
		// a zero record would add no digit; 8 has none of the three low bits set, so it reads back as 0
		value = addToLeft(value, leftRightRecord == 0 ? 8 : leftRightRecord);
		return value;
	}
	
	/**
	 * Splits off the leftmost digit, e.g. 5123 gives [5, 123].
	 */
	private static long[] removeFromLeft(long value) {
		int digits = (int)((Math.log10(value)) + 1);
		int leftDigit = (int)(value / Math.pow(10, digits - 1));
		value -= Math.pow(10, digits - 1)*leftDigit;
		long[] values = new long[2];
		values[0] = leftDigit;
		values[1] = value;
		return values;
	}
	
	/**
	 * Undoes multiluhn in reverse round order. A left-placed digit is moved to the right so the
	 * same check applies.
	 */
	private static long reverseMultiluhn(long value) {
		long[] pieces = removeFromLeft(value);
		byte leftRightRecord = (byte)pieces[0];
		value = pieces[1];
		for(int i=2; i>=0; i--) {
			if((leftRightRecord & (1 << i)) != 0) {
				value = LuhnChecksum.validateAndStripChecksum(value);
			} else {
				pieces = removeFromLeft(value);
				value = addToRight(pieces[1], pieces[0]);
				value = LuhnChecksum.validateAndStripChecksum(value);
			}
		}
		return value;
	}
}
