package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for generating an MD5 hash.
 */
public class MD5Utilities extends HashUtilities
{

  static final Logger log = LogManager.getLogger(MD5Utilities.class);

  /**
   * Calculate and return the MD5 hash of a file
   * 
   * @param theFile the file to generate the hash for
   * @return the hash of the file
   */
  public static String getMD5Hash(File theFile) throws IOException {
    MessageDigest md5 = getMD5Digest();
    FileInputStream inputStream = new FileInputStream(theFile);
    try {
      return digest(md5, inputStream);
    } finally {
      FileUtilities.close(inputStream);
    }
  }

  /**
   * Calculate and return the MD5 hash of an input stream
   * 
   * @param in the input stream to generate the hash for
   * @return the hash of the stream
   */
  public static String getMD5Hash(InputStream in) throws IOException {
    MessageDigest md5 = getMD5Digest();
    return digest(md5, in);
  }

  /**
   * Create a MessageDigest capable of processing MD5 digests
   * 
   * @return the MD5 digest, or null if the Digest could not be instantiated
   */
  public static MessageDigest getMD5Digest()
  {
    MessageDigest result;
    try
    {
      result = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException nsae)
    {
      log.error("Could not instantiate MessageDigest", nsae);
      result=null;
    }
    return result;
  }
  

  /**
   * main method for experimental/development purposes only
   * 
   * @param args the command line args
   */
  public static void main(String[] args) throws Exception
  {
    if ( args.length == 1 && "-h".equalsIgnoreCase(args[0]))
    {
      printUsage();
      System.exit(0);
    }
    MessageDigest md = MessageDigest.getInstance("MD5");
    
    if (args.length == 0) {
      log.debug(digest(md, System.in));
    } else {
      digest(md, new File(args[0]));
    }
  }

  private static void printUsage()
  {
  }

  /**
   * Returns a string of digits that represent the MD5 signature for the
   * class passed in.  The string of digits will be 32 characters long for each
   * class in the case where there is a valid MD5 signature.<br/>
   * If a class cannot be located in the class path then a single space is
   * substituted instead of the 32 byte MD5 signature.
   * 
   * @param classes
   *          an array of class references, of which the MD5 differencing
   *          signature is required
   * @return The MD5 hash for each class, or a single space if the class
   *         resource could not be found.
   * @throws IOException
   */
  public static String getMd5ForClasses(Class[] classes) throws IOException
  {
    WritableCharArray sb = new WritableCharArray(100);
    for (int i = 0; i < classes.length; i++)
    {
      String classAsPath = classes[i].getName().replace('.', '/') + ".class";
      InputStream classStream =
          classes[i].getClassLoader().getResourceAsStream(classAsPath);
      try
      {
        if (classStream == null)
        {
          sb.append(" ");
        } else
        {
          sb.append(getMD5Hash(classStream));
        }
      } finally
      {
        FileUtilities.close(classStream);
      }
    }
    final String result = sb.toString();
    return result;
  }

}
