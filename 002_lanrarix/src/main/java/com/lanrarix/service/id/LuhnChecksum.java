package com.lanrarix.service.id;

/**
 * Compute and validate Luhn algorithm checksums
 */
public class LuhnChecksum {
	
	/*
	 * TODO does checksum mechanism work when value starts with a zero?
	 * Probably not, assume no 0 left digit is allowed
	 */

	/**
	 * Compute the checksum for a number and add it to the number.
	 * @param value to compute a checksum and add to
	 * @return value with an extra digit to indicate a checksum.
	 */
	public static long addChecksumTo(final long value) {
		int cksumDigit = computeSumDigit(value);
		long valueWithCkSum = value * 10 + cksumDigit;
		return valueWithCkSum;
	}

	/**
	 * Compute the checksum digit for a number.
	 * @param value the number to compute on.
	 * @return the single digit checksum.
	 */
	static int computeSumDigit(final long value) {
		
		// Multiplying by 9 mod 10 gives the digit that makes the sum a multiple of 10, e.g. sum 67
		// gives 603 % 10 = 3, and 67 + 3 = 70.
		short cksumDigit = (short)((computeSum(value) * 9) % 10);
		
		return cksumDigit;
	}	
	
	/**
	 * Validate a checksum generated elsewhere, and if valid, return the number without the checksum
	 * @param value with an appended checksum to validate.
	 * @return the value without the checksum.
	 * @throws IllegalArgumentException if the checksum is invalid.
	 */
	public static long validateAndStripChecksum(final long value) throws IllegalArgumentException {
		// value has checksum
		short cksumDigit = (short)(value % 10);
		// Drops the check digit, e.g. 79927398713 leaves 7992739871 and digit 3.
		long workingValue = value / 10;
		int sum = computeSum(workingValue);
		if(((sum + cksumDigit) % 10) != 0) {
			throw new IllegalArgumentException("Bad number");
		}
		return workingValue;
	}

	/**
	 * Compute the Luhn sum over the digits of a number.
	 * @param value the number to sum
	 * @return the Luhn sum
	 */
	private static int computeSum(final long value) {
		// Doubling starts at the rightmost digit because the check digit is appended to its right.
		// Values of zero or below give no digits and sum to 0.
		int digits = (int)((Math.log10(value)) + 1);
		// now we obtain each digit from the right and either multiple by 2 or not depending on position
		long workingValue  = value;
		int sum = 0;
		for(int i=0; i<digits; i++) {
	        // get next digit from right
	        int digit = (int)(workingValue % 10);
	        workingValue /= 10;
	        if(i % 2 == 0) {
	        	// current is even position from right, so it is doubled
	        	int dbl = digit * 2;
	        	if (dbl > 9) {
	        		// add both digits of the doubled value
	        		sum += validateSingleDigit(dbl % 10);
	        		dbl /= 10;				
	        		sum += validateSingleDigit(dbl % 10);
	        	} else {
	        		sum += validateSingleDigit(dbl);
	        	}
	        } else {
	        	// current is odd position from right
	        	sum += validateSingleDigit(digit);
	        }
		}		
		return sum;
	}
	
	private static int validateSingleDigit(int val) {
		if(val > 9) {
			throw new IllegalArgumentException("single digit exected");
		}
		return val;
	}
}
