/*
 * Checks that the version key bundled with the build matches the version and revision text, and
 * records the build date hidden in it. The no-argument init() loads the version resource once and
 * passes the trimmed key and the two lines to init(key, version, revision). That method stores the
 * date that decode() recovers. validFor() runs this loading first, then compares the stored date
 * with a licence expiry. The date and the loaded flag are static state shared by all callers;
 * reset() clears both so loading can run again.
 */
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

public class VersionKeyDecoder {
  private static final Logger log = LogManager.getLogger(VersionKeyDecoder.class);
  
  /**
   * Permutation shared with VersionKeyEncoder, which applies it twice; decode() undoes it with its
   * reverse, also applied twice.
   */
  protected static final int[] MAPPING_POSITION = {
    34, 0, 33, 23, 26, 6, 17, 22, 5, 16, 20, 4, 2, 11, 27, 21, 
    24, 14, 10, 19, 9, 15, 1, 25, 7, 12, 32, 8, 31, 35, 3, 
    18, 30, 28, 29, 13};
  

  /**
   * Fallback used by both encoder and decoder when the MD5 call fails.
   */
  static final String DEFAULT_HASH = "DXBBD2F";
  
  private static volatile boolean initialised = false;
  
  
  private static Date versionBuildDate = null;

  private static final void init(){
    if(!initialised){
      // Set before loading, so a failed or invalid load is not retried until reset() is called.
      initialised = true;
      InputStream in = VersionKeyDecoder.class.getClassLoader().getResourceAsStream(
          Scrambler.LANRARIX_VERSION_FILE_PATH.toString());
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      StringBuffer sb = new StringBuffer();
      try {
        String line;        
        while((line = r.readLine()) != null){ 
          sb.append(line).append('\n');
        }
        Version version = new Version(sb.toString());
        String key = version.getVersionKey();
        key = key.trim();
        init(key, version.getVersionLine(), version.getRevisionLine());
      }
      catch(IOException e){
        log.error(Scrambler.MSG_CANNOT_LOAD_VERSION_FILE + e.getMessage());
      }
      finally{
        FileUtilities.close(r);
      }
    }
    
  }

  static void reset() {
    versionBuildDate = null;
    initialised = false;
  }
  
  /**
   * On an invalid key this logs and prints a message but leaves any earlier build date in place.
   */
  static void init(String key, String versionInfo, String revisionInfo) {
    
    Date genDate = decode(key, versionInfo, revisionInfo);
    if(genDate == null){
      log.error(Scrambler.MSG_VERSION_KEY_INVALID);
      System.out.println(Scrambler.MSG_VERSION_KEY_INVALID);
    }
    else{
      versionBuildDate = genDate;
    }
  }

  static Date decode(String key, String version, String build) {
    Date genDate = null;
    // Any key shorter than 10 characters, or an empty version or build, yields null without
    // hashing.
    if(key == null || key.length() < 10 ){
      return null;
    }
    if(version == null || "".equals(version)){
      return null;
    }
    if(build == null || "".equals(build)){
      return null;
    }
    int[] reverseMapping = ArrayMapper.reverseMapping(MAPPING_POSITION);
    char[] data = ArrayMapper.map(key.toCharArray(), reverseMapping);
    data = ArrayMapper.map(data, reverseMapping);
    // Key layout after unmapping is dd, hash, yyyy, mm; for a 12-character key the hash is chars 2
    // to 5, the year chars 6 to 9 and the month chars 10 and 11.
    String dd = new String(data, 0, 2);
    String mm = new String(data, data.length - 2, 2);
    String yyyy = new String(data, data.length - 6, 4);
    String md5 = new String(data, 2, data.length - 8);

    String hashBasis = yyyy + mm + dd + version + build;
    
    String md5b = DEFAULT_HASH;
    try {
      md5b = MD5Utilities.getMD5Hash(new ByteArrayInputStream(hashBasis.getBytes()));
    } catch (IOException e) {
      // catch this because the exception isn't critical - though code won't work as interded
      log.warn(e);
    }
    // The date fields count only when the hash of date plus version plus build equals the embedded
    // hash; otherwise null is returned.
    if(md5b.equals(md5)){
      Calendar c = Calendar.getInstance();
      c.clear();
      c.set(Calendar.YEAR, Integer.parseInt(yyyy));
      // The month is stored as Calendar's zero-based value by the encoder, so it is set back
      // unchanged.
      c.set(Calendar.MONTH, Integer.parseInt(mm));
      c.set(Calendar.DATE, Integer.parseInt(dd));
      genDate = c.getTime();
    }
    return genDate;
  }
  /**
   * Answers the question: Is this version valid for the specified Date?
   * @param licenseKeyUpdateExpiry The expiry date (typically when the licence's update period expires.)
   * @return true if this version is valid (has been built before the supplied expiry), false otherwise.
   */
  final static boolean validFor(Date licenseKeyUpdateExpiry){
    init();
    
    if(versionBuildDate != null){
      // A build dated on the expiry itself still counts as valid; an unset build date always gives
      // false.
      return !versionBuildDate.after(licenseKeyUpdateExpiry);
    }
    return false;
  }
  
  public static void main(String[] args) {
    init();
  }

}
