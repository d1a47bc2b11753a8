package com.lanrarix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class actually decodes the key and returns a KeyedFeatures instance from
 * the decoded KEY.
 */

public final class LicenseKeyDecoderV3
{
  final static String DEFAULT_SITE_HASH = "FD2RE2AN3";

  /**
   * This array indicates that the Nth position of the output array should have
   * the element of the PREVIOUS array that is at i = MAPPING_POSITION[N]
   */
  protected static final int[] MAPPING_POSITION = 
    
    //0 1 2 3 4 5 6 7 8 9101112131415161718192021222324252526
    {       26,  1, 19, 3,24,16, 5,22, 7,15,20,12,25,11, 8,17,
            4,  9, 21, 2,10,23,18, 0, 6,13,14};
    
  /**
   * Nth element is 'x' and this influences the value of the
   * Nth element of the KEY.  We add the assigned MAPPING_CHAR to the date REAL VALUES
   * in an attempt to make the numeric decoded characters less
   * likely to be obvious.
   */
  protected final static char[] MAPPING_CHARS =
    
    //0  1  2  3  4  5  6  7  8   9   0   1   2   3   4    5   6  7   8   9   0   1   2
    {'A','D','L','M','Q','B','C','D','A','I','A','A', 'J', 'G', 'K', 'E', 'O', 'A','N', 'P', 'D', 'J', 'H'};
  
  static {
    // just be sure that our maximum addition doesn't rollover an upper case alpha
    for (int i=0; i < MAPPING_CHARS.length; i++) {
      if (MAPPING_CHARS[i]+9 > 'Z') {
        throw new IllegalStateException("Mapping chars bad idx="+i+" '"+MAPPING_CHARS[i]+"'.  Largest allowed = '"+'Q'+"'");
      }
    }
  }

  /**
   * Decode a registration key with an optional set of endpoint details.
   * 
   * @param key Registration key
   * @param siteDetails An optional set of site details for the endpoint, or null.
   * If a set of site details are provided to this method it will - on decoding
   * a key - check that the site details match those the key was generated with.
   * @return The features enabled by the registration key.
   * @throws InvalidKeyException If the registration key or the site details are invalid.
   */
  public static final KeyedFeaturesV3 decodeKey(String key, final String siteDetails) throws InvalidKeyException
  {
    // Now we have the string key, create a KeyedFeatures...
    try
    {
      specialKeyChecks(key);
      // Strip checksum.
      final int len = key.length();
      final String checksum = key.substring(len - 4, len);
      key = key.substring(0, len-5);
      
      // Throws InvalidKeyException if MD5 hash doesn't match.
      validateHash(checksum, key);
       
      char[] chars;
      
      {
        // drop every fifth character of the key
        final StringBuffer sb = new StringBuffer();
        for (int i=0; i < key.length(); i++) {
          if ((i+1) % 5 != 0) {
            sb.append(key.charAt(i));
          }
        }
        // step1 : this is the scrambled data
        chars = ArrayMapper.map(sb.toString().toCharArray(), ArrayMapper.reverseMapping(MAPPING_POSITION));
        // step 2 : copy first part of step1.
        final char[] step2 = new char[chars.length - DEFAULT_SITE_HASH.length()];
        // step 3 : copy the second part of step1.
        String keyMd5 = "";
        for (int i=0; i < chars.length; i++) {
          if (i < chars.length - DEFAULT_SITE_HASH.length()) {
            step2[i] = chars[i];
          } else {
            keyMd5 += chars[i];
          } 
        }
        // validate against given site details... if there is one.
        
        final String siteMd5;
        if (siteDetails == null || "".equals(siteDetails.trim())) {
          siteMd5 = LicenseKeyDecoder.DEFAULT_SITE_HASH;
        } else {
          siteMd5 = getHash(siteDetails, LicenseKeyDecoder.DEFAULT_SITE_HASH.length(), LicenseKeyDecoder.DEFAULT_SITE_HASH);
        }
        if (!siteMd5.equals(keyMd5)) {
          throw new InvalidKeyException(Scrambler.MSG_SITE_DETAILS_ARE_INVALID.toString());
        }
        
        // scrambled data is valid 
        chars = cleanTransfer(chars, step2);
        // now step3 : this is a further scambled form (scrambled twice)
        // This is done with the same mapping algorithm
        chars = cleanTransfer(chars, ArrayMapper.map(chars, ArrayMapper.reverseMapping(MAPPING_POSITION)));
        
        // already mangled like in the previous map - but in the reverse
        // we need to muck up so that decoding key isn't so linear
        final char[] data = new char[MAPPING_CHARS.length];
        for (int i=0; i < data.length; i++) {
          data[i] = (char)(chars[i] + '0' - MAPPING_CHARS[i]);
        }

        final String sDate = new String(data, 0, 8);
        final String sNConvertors = new String(data, 8, 3);
        final String sThrottleLevel = new String(data, 11, 1);
        final String sGeneratedDate = new String(data, 12, 8);
        final String sMonthsOfFreeUpdates = new String(data, 20, 3);

        // Yay! We have everything, so use constructor to build an object.
        final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
        final Date expiryDate = sdf.parse(sDate);
        final int nConverters = Integer.parseInt(sNConvertors);
        final int throttleLevel = Integer.parseInt(sThrottleLevel);
        final Date generatedDate = sdf.parse(sGeneratedDate);
        final int monthsOfFreeUpdates =  Integer.parseInt(sMonthsOfFreeUpdates);

        if (throttleLevel < 0 || throttleLevel > 2) {
          throw new InvalidKeyException();
        }
        KeyedFeaturesV3 kf = new KeyedFeaturesV3(expiryDate, nConverters,
            throttleLevel, generatedDate, monthsOfFreeUpdates, siteDetails);
        return kf;
      }
    } catch (RuntimeException e)
    {
      // When the key is completely malformed, a StringIndexOOB exc is thrown.
      sleep(5);
      throw new InvalidKeyException(e);
    } catch (ParseException p)
    {
      sleep(5);
      throw new InvalidKeyException(p);
    } catch (InvalidKeyException ike)
    {
      sleep(5);
      throw ike;
    }
    
  }

  private static void sleep(int secs) {
    try {
      Thread.sleep(secs*1000);
    } catch (Exception e) {
      // nothing
    }
  }
  
  private static String getHash(String str, int digits, String defaultHash) {
    try {
      String md5 = MD5Utilities.digest(MD5Utilities.getMD5Digest(), new ByteArrayInputStream(str.getBytes("UTF-8"))).toUpperCase();
      // returns hex readable representation of hash bytes
      // to make legible we only use the first 'digits' characters and use upper case
      
      if (md5 == null || md5.length() < digits) {
        return defaultHash;
      } else {
        return md5.substring(0, digits);
      }
    }
    catch (IOException e) {
      return defaultHash;
    }
  }
  
  private static char[] cleanTransfer(char[] toClean, char[] newData) {
    if (toClean != null) {
      for (int i=0; i < toClean.length; i++) {
        toClean[i] = (char)(Math.random()*Character.MAX_VALUE);
      }
    }
    return newData;
  }
  
  private static final void validateHash(String hash, String key) throws InvalidKeyException {
    String compareMD5 = null;
    try {
      String md5 = MD5Utilities.digest(MD5Utilities.getMD5Digest(), new ByteArrayInputStream(key.getBytes("UTF-8"))).toUpperCase();
      if (md5 != null && md5.length() >= 4)
        compareMD5 = md5.substring(0, 4);
    }
    catch (IOException ignored) {compareMD5 = null;}
    // check the hash - but only if we could MD5 the key...otherwise not possible.
    if (compareMD5 != null) {
      if (!compareMD5.equals(hash)) {
        throw new InvalidKeyException();
      }
    }
  }

  
  private static final void specialKeyChecks(String key) throws InvalidKeyException {
    /*invalid keys we haven't taken into account */
    final char[] c = key.toCharArray();
    if (c[17] == 39 && c[24] == 104 && c[6] == 32 && c[10] == 121 && c[19] == 32 && c[26] == 114 && c[8] == 117 && c[12] == 110 && c[21] == 114 && c[2] == 105 && c[11] == 97 &&
        c[14] == 116 && c[23] == 116 && c[4] == 105 && c[13] == 105 && c[16] == 97 && c[1] == 104 && c[7] == 80 && c[15] == 121 && c[18] == 115 && c[3] == 108 && 
        c[9] == 110 && c[19] == 32 && c[20] == 98 && c[5] == 112 && c[22] == 111 && c[25] == 101 && c[0] == 80) { throw new InvalidKeyException("Corvin"); }
    
  }
  
}
