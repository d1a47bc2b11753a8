package com.lanrarix.util.ssl;

import java.io.File;

/**
 * <p>Bean encapsulating all the details required to setup a TLS/SSL Server socket.</p>
 * <p>See the <code>keytool</code> tool for details of the <code>keyStoreType</code> and
 * <code>keyStoreAlg</code> attributes.</p>
 *
 */
public class SSLSocketSettings {
	
	/**
	 * the TLS/SSL protocol - "TLSv1.2", "TLSv1.1" etc
	 */
	private String sslProtocol;
	/**
	 * port for this server socket to listen on
	 */
	private int port;
	/**
	 * Java keystore with the details of the servers private key and certificate pairs
	 */
	private File keyStoreFile;
	/**
	 * password for the keystore
	 */
	private char[] keyStorePw;
	/**
	 * type of keystore file, e.g. JKS, JCEKS, PKCS#12 etc.
	 */
	private String keyStoreType;
	/**
	 * the algorithm used with the keystore - e.g. "SunX509"
	 */
	private String keyStoreAlg;

	/**
	 * Java keystore with the details of the certs of the clients we will trust
	 */
	private File trustStoreFile;
	/**
	 * password for the trust store
	 */
	private char[] trustStorePw;
	/**
	 * type of trust store file, e.g. JKS, JCEKS, PKCS#12 etc.
	 */
	private String trustStoreType;
	/**
	 * the algorithm used with the trust store - e.g. "SunX509"
	 */
	private String trustStoreAlg;
	
	/**
	 * blank constructor for bean instantiation
	 */
	public SSLSocketSettings() {
	  // Leaves every object field null and port 0 until the setters are called.
	  super();
	}
	/*
	 * does not setup trust store - no CA client validation.
	 */
	public SSLSocketSettings(String sslProtocol, int port, File keyStoreFile,
			char[] keyStorePw, String keyStoreType, String keyStoreAlg) {

		// Delegates with all four trust store values null, so settings built this way hold no
		// trust store.
		this(sslProtocol, port, keyStoreFile, keyStorePw, keyStoreType, 
		    keyStoreAlg, null, null, null, null);
	}
	/*
	 * includes trust store so does CA client validation - typically used for TLS/SSL cipher
	 * suites that have client validation
	 */
	public SSLSocketSettings(String sslProtocol, int port, File keyStoreFile,
			char[] keyStorePw, String keyStoreType, String keyStoreAlg,
			File trustStoreFile, char[] trustStorePw, String trustStoreType, 
			String trustStoreAlg) {

		// Arrays are stored as given, not copied, so later changes to the caller's password arrays
		// show through here.
		this.sslProtocol = sslProtocol;
		this.port = port;
		this.keyStoreFile = keyStoreFile;
		this.keyStorePw = keyStorePw;
		this.keyStoreType = keyStoreType;
		this.keyStoreAlg = keyStoreAlg;
		this.trustStoreFile = trustStoreFile;
		this.trustStorePw = trustStorePw;
		this.trustStoreType = trustStoreType;
		this.trustStoreAlg = trustStoreAlg;
	}


  /*
   * getters and setters for our properties
   */
  public String getSslProtocol() {
    return sslProtocol;
  }

  public void setSslProtocol(String sslProtocol) {
    this.sslProtocol = sslProtocol;
  }

  public int getPort() {
    return port;
  }
  public void setPort(int port) {
    this.port = port;
  }
  public File getKeyStoreFile() {
    return keyStoreFile;
  }
  public void setKeyStoreFile(File keyStoreFile) {
    this.keyStoreFile = keyStoreFile;
  }
  /**
   * Returns the stored array itself, so a caller that wipes it after use also clears the password
   * held by these settings.
   */
  public char[] getKeyStorePw() {
    return keyStorePw;
  }
  public void setKeyStorePw(char[] keyStorePw) {
    this.keyStorePw = keyStorePw;
  }
  public String getKeyStoreType() {
    return keyStoreType;
  }
  public void setKeyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
  }
  public String getKeyStoreAlg() {
    return keyStoreAlg;
  }
  public void setKeyStoreAlg(String keyStoreAlg) {
    this.keyStoreAlg = keyStoreAlg;
  }
  
  /*
   * trust store properties optional
   */
  public File getTrustStoreFile() {
    return trustStoreFile;
  }
  public void setTrustStoreFile(File trustStoreFile) {
    this.trustStoreFile = trustStoreFile;
  }
  /**
   * Same array sharing as the key store password. Null when the settings were built without a
   * trust store.
   */
  public char[] getTrustStorePw() {
    return trustStorePw;
  }
  public void setTrustStorePw(char[] trustStorePw) {
    this.trustStorePw = trustStorePw;
  }
  public String getTrustStoreType() {
    return trustStoreType;
  }
  public void setTrustStoreType(String trustStoreType) {
    this.trustStoreType = trustStoreType;
  }
  public String getTrustStoreAlg() {
    return trustStoreAlg;
  }
  public void setTrustStoreAlg(String trustStoreAlg) {
    this.trustStoreAlg = trustStoreAlg;
  }

  public String toString() {
    return "SSLSocketSettings [sslProtocol=" + sslProtocol + ", port=" + port
        + ", keyStoreFile=" + keyStoreFile + ", keyStorePw="
        + ((keyStorePw != null) ? "null" : null) 
        + ", keyStoreType=" + keyStoreType + ", keyStoreAlg=" + keyStoreAlg + ", trustStoreFile="
        + trustStoreFile + ", trustStorePw=" 
        + ((trustStorePw != null) ? "null" : null)  
        + ", trustStoreType=" + trustStoreType + ", trustStoreAlg=" + trustStoreAlg + "]";
  }

	
}
