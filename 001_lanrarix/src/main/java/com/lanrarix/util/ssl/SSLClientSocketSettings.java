package com.lanrarix.util.ssl;

import com.lanrarix.util.StringUtilities;

import java.io.File;

/**
 * Class representing the settings required to make an SSL Client Socket connection.
 */
public class SSLClientSocketSettings extends SSLSocketSettings {

  /** The hostname to use when connecting */
  private final String hostname;

  /**
   * Construct an instance of this class with the given arguments.
   * 
   * @param sslProtocol
   *          one of the ssl protocols "TLS", "DEFAULT", "SSL", "SSLv2Hello", "SSLv3", "TLS", "TLSv1", "SSLv3" etc
   * @param hostname
   *          name of host
   * @param port
   *          port number
   * @param keyStoreFile
   *          keystore file
   * @param keyStorePw
   *          keystore password
   * @param keyStoreType
   *          keystore type e.g. one of "JKS", "JCEKS", "PKCS12" etc
   * @param keyStoreAlg
   *          keystore Algorithm e.g. "SunX509", "SunJSSE","IbmX509" etc
   * @param trustStoreFile
   *          truststore file
   * @param trustStorePw
   *          truststore password
   * @param trustStoreType
   *          truststore type e.g. one of "JKS", "JCEKS", "PKCS12" etc
   * @param trustStoreAlg
   *          truststore Algorithm e.g. "SunX509", "SunJSSE","IbmX509" etc
   */
  public SSLClientSocketSettings(String sslProtocol, String hostname, int port, File keyStoreFile, char[] keyStorePw,
      String keyStoreType, String keyStoreAlg, File trustStoreFile, char[] trustStorePw, String trustStoreType,
      String trustStoreAlg)
  {
    // Protocol, port and store details are held by the superclass. Only the hostname is added
    // here.
    super(sslProtocol, port, keyStoreFile, keyStorePw, keyStoreType, keyStoreAlg, trustStoreFile, trustStorePw, trustStoreType,
        trustStoreAlg);
    this.hostname = hostname;
  }

  public String getHostname() {
    return hostname;
  }

  /** Return settings indicating no secure connection should occur */
  public static SSLClientSocketSettings nonSecure() {
    // The null protocol is what isNonSecure() tests. Every other field is left null or 0.
    return new SSLClientSocketSettings(null, null, 0, null, null, null, null, null, null, null, null);
  }

  /** Return if this settings indicates a non secure connection should be used */
  public boolean isNonSecure() {
    // Both a null and an empty protocol mean non-secure. A derived settings with a non-empty
    // protocol override becomes secure even if the base was non-secure.
    return StringUtilities.isEmpty(getSslProtocol());
  }

  /**
   * Return a new set of settings with the given settings overriding the non null entries in the base.
   * 
   * @param baseSettings
   *          base settings to take values from when overrides are null (ok for base to be null and all overrides to be provided if
   *          you want)
   * @param overrideSslProtocol
   *          base protocol string e.g. "TLS"
   * @param overrideHost
   *          the hostname to connect to
   * @param overridePort
   *          the port to connect to
   * @param overrideKeyStoreFile
   *          the keystore file to use (keystores usually hold client certificates)
   * @param overrideKeyStorePw
   *          the password for the keystore
   * @param overrideKeyStoreType
   *          the type of the keystore, PKCS12" or "JCEKS" or JKS". Leave null if you are not sure
   * @param overrideKeyStoreAlg
   *          keystore Algorithm e.g. "SunX509", "SunJSSE","IbmX509" etc
   * @param overrideTrustStoreFile
   *          the truststore file to use
   * @param overrideTrustStorePw
   *          the password for the truststore
   * @param overrideTrustStoreType
   *          the type of the truststore, PKCS12" or "JCEKS" or JKS". Leave null if you are not sure
   * @param overrideTrustStoreAlg
   *          truststore Algorithm e.g. "SunX509", "SunJSSE","IbmX509" etc
   * @return Merged settings if any or new settings if no base was provided.
   */
  public static SSLClientSocketSettings derive(SSLClientSocketSettings baseSettings, String overrideSslProtocol,
      String overrideHost, //
      Integer overridePort, //
      File overrideKeyStoreFile, char[] overrideKeyStorePw, String overrideKeyStoreType, String overrideKeyStoreAlg,
      File overrideTrustStoreFile, char[] overrideTrustStorePw, String overrideTrustStoreType, String overrideTrustStoreAlg)
  {
    SSLClientSocketSettings newSettings;

    // With no base, the overrides are used as given, and a null port becomes 0.
    if (baseSettings == null) {
      newSettings =
          new SSLClientSocketSettings(overrideSslProtocol, overrideHost, overridePort == null ? 0 : overridePort.intValue(),
              overrideKeyStoreFile, overrideKeyStorePw, overrideKeyStoreType, overrideKeyStoreAlg, overrideTrustStoreFile,
              overrideTrustStorePw, overrideTrustStoreType, overrideTrustStoreAlg);
    } else {
      // Each field is chosen independently: a non-null override wins, otherwise the base value is
      // kept. An override cannot set a base value back to null.
      newSettings =
          new SSLClientSocketSettings(

          overrideSslProtocol != null ? overrideSslProtocol : baseSettings.getSslProtocol(),

          overrideHost != null ? overrideHost : baseSettings.getHostname(),

          overridePort != null ? overridePort.intValue() : baseSettings.getPort(),

          overrideKeyStoreFile != null ? overrideKeyStoreFile : baseSettings.getKeyStoreFile(),

          overrideKeyStorePw != null ? overrideKeyStorePw : baseSettings.getKeyStorePw(),

          overrideKeyStoreType != null ? overrideKeyStoreType : baseSettings.getKeyStoreType(),

          overrideKeyStoreAlg != null ? overrideKeyStoreAlg : baseSettings.getKeyStoreAlg(),

          overrideTrustStoreFile != null ? overrideTrustStoreFile : baseSettings.getTrustStoreFile(),

          overrideTrustStorePw != null ? overrideTrustStorePw : baseSettings.getTrustStorePw(),

          overrideTrustStoreType != null ? overrideTrustStoreType : baseSettings.getTrustStoreType(),

          overrideTrustStoreAlg != null ? overrideTrustStoreAlg : baseSettings.getTrustStoreAlg());
    }

    return newSettings;
  }

  public String toString() {
    // Passwords are shown only as "***", or null when absent, so the result can be logged without
    // exposing them.
    return new StringBuffer() //
        .append("SSLClientSocketSettings [hostname=").append(hostname) //
        .append(", getSslProtocol()=").append(getSslProtocol()) //
        .append(", getPort()=").append(getPort()) //
        .append(", getKeyStoreFile()=").append(getKeyStoreFile()) //
        .append(", getKeyStorePw()=").append(getKeyStorePw() != null ? "***" : null) //
        .append(", getKeyStoreType()=").append(getKeyStoreType()) //
        .append(", getKeyStoreAlg()=").append(getKeyStoreAlg()) //
        .append(", getTrustStoreFile()=").append(getTrustStoreFile()) //
        .append(", getTrustStorePw()=").append(getTrustStorePw() != null ? "***" : null) //
        .append(", getTrustStoreType()=").append(getTrustStoreType()) //
        .append(", getTrustStoreAlg()=").append(getTrustStoreAlg()) //
        .append("]").toString();
  }

}
