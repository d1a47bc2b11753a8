package com.lanrarix.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Utility methods for working with Java keystores.
 *  
 */
public class SSLUtilities {

  /**
   * Get the keystore at the specified file with the password provided and the platform default
   * keystore type.
   * 
   * @param keystoreFile
   * @param pw
   * @return KeyStore
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public static KeyStore getKeyStore(File keystoreFile, char[] pw) throws GeneralSecurityException,
      IOException {
    return getKeyStore(keystoreFile, pw, null);
  }

  /**
   * Get the keystore at the specified file with the password provided and specified keystore type
   * 
   * @param file
   * @param pw
   * @param keyStoreType
   *          platform default type if null
   * @return KeyStore
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public static KeyStore getKeyStore(File file, char[] pw, String keyStoreType)
      throws GeneralSecurityException, IOException {

    // setup the key material
    if (keyStoreType == null) {
      // Null falls back to KeyStore.getDefaultType(), which is the only type the two-argument
      // overload ever uses.
      keyStoreType = KeyStore.getDefaultType();
    }
    KeyStore keyStore = KeyStore.getInstance(keyStoreType);

    // load the contents of the store
    InputStream ksIs = new FileInputStream(file);
    // The stream is closed in the finally block even when load throws, for example on a wrong
    // password. A missing file fails before the try, so there is nothing to close.
    try {
      keyStore.load(ksIs, pw);
    } finally {
      if (ksIs != null) {
        ksIs.close();
      }
    }

    return keyStore;
  }
}
