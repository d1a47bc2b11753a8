/*
 * Builds a version key from a version, a build and a date, in the format that
 * VersionKeyDecoder.decode() reads. The date is split into padded day, month and year. The MD5 of
 * year, month, day, version and build is placed between the day and the year and month. The whole
 * string is then scrambled by applying VersionKeyDecoder's permutation twice.
 */
package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class VersionKeyEncoder {
  private static final Logger log = LogManager.getLogger(VersionKeyEncoder.class);
  
  public static String encode(String version, String build) {
    Date gencode = new Date();
    
    return encode(version, build, gencode);
  }

  static String encode(String version, String build, Date gencode) {
    Calendar c = Calendar.getInstance();
    c.setTime(gencode);
    int y = c.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so January becomes "00"; the decoder passes this value
    // straight back to Calendar.MONTH.
    int m = c.get(Calendar.MONTH);
    int d = c.get(Calendar.DAY_OF_MONTH);
    String yyyy = getZeroPadded(y, 4);
    String mm = getZeroPadded(m, 2);
    String dd = getZeroPadded(d, 2);
    String hashBasis = yyyy + mm + dd + version + build;
    String md5 = VersionKeyDecoder.DEFAULT_HASH;
    try {
      md5 = MD5Utilities.getMD5Hash(new ByteArrayInputStream(hashBasis.getBytes()));
    } catch (IOException e) {
      // catch this because the exception isn't critical - though code won't work as interded
      log.warn(e);
    }
    
    StringBuffer outStr = new StringBuffer();
    outStr.append(dd).append(md5).append(yyyy).append(mm);
    char[] data = outStr.toString().toCharArray();
    data = ArrayMapper.map(data, VersionKeyDecoder.MAPPING_POSITION);
    data = ArrayMapper.map(data, VersionKeyDecoder.MAPPING_POSITION);
    return new String(data);
  }

  /**
   * Pads with leading zeros: 7 at width 2 gives "07". Values already at or over the width are
   * returned unchanged.
   */
  private static String getZeroPadded(int n, int width) {
    String s = String.valueOf(n);
    while(s.length() < width){
      s = "0" + s;
    }
    return s;
  }

}
