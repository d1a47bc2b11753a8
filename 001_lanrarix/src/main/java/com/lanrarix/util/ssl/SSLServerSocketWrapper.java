package com.lanrarix.util.ssl;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Wrapper for opening up an SSL Server Socket from keystore and truststore files or from key and trust manager factories.
 */
public class SSLServerSocketWrapper {

  private static final Logger log = LogManager.getLogger(SSLServerSocketWrapper.class);

  /**
   * Create a secure server socket listening on the given port, using the provided managers.
   * 
   * @param sslProtocol
   *          one of the ssl protocols "TLS", "DEFAULT", "SSL", "SSLv2Hello", "SSLv3", "TLS", "TLSv1", "SSLv3" etc
   * @param port
   *          the port on which we listen
   * @param keyManagerFactory
   *          the key manager factory identifying this server, may be null
   * @param trustManagerFactory
   *          the trust manager factory, may be null. If both factories are null the default ssl server socket factory is used
   * @return the initalized socket
   * @throws GeneralSecurityException
   *           when ssl stuff fails
   * @throws IOException
   *           when socket stuff fails
   */
  public static SSLServerSocket create(String sslProtocol, int port, KeyManagerFactory keyManagerFactory,
      TrustManagerFactory trustManagerFactory) throws GeneralSecurityException, IOException
  {

    // The protocol is only used when a context is built below. With both factories null, the
    // default factory is used and this value is ignored.
    if (sslProtocol == null) {
      sslProtocol = "TLS";
    }

    KeyManager[] keyManagers = keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers();
    TrustManager[] trustManagers = trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers();

    SSLServerSocketFactory socketFactory;
    // The default factory is used only when neither key nor trust managers were supplied.
    if ((keyManagers == null) && (trustManagers == null)) {
      log.info("Using default ssl server socket factory");
      socketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
    } else {
      log.info("Using configured ssl server socket factory");
      SSLContext sc = SSLContext.getInstance(sslProtocol);
      sc.init(keyManagers, trustManagers, new SecureRandom());
      socketFactory = sc.getServerSocketFactory();
    }

    // Binds to the given port on all local addresses. Port 0 lets the system choose a free port.
    SSLServerSocket secureServerSocket = (SSLServerSocket) socketFactory.createServerSocket(port);

    /**
     * we are the server
     */
    secureServerSocket.setUseClientMode(false);

    // The enabled-protocol list is built only when info logging is on. The same line then goes to
    // both the log and standard output.
    String protocols = "";
    if (log.isInfoEnabled()) {
      StringBuffer sb = new StringBuffer();
      String[] protocolArr = secureServerSocket.getEnabledProtocols();
      for (int i = 0; (protocolArr != null) && (i < protocolArr.length); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(protocolArr[i]);
      }
      protocols = " (Enabled Protocols:" + sb.toString() + ")";
      log.info("Secure server socket created on port " + port + protocols);
      System.out.println("Secure server socket created on port " + port + protocols);
    }

    return secureServerSocket;
  }

  public static SSLServerSocket create(String sslProtocol, int port, File keyStoreFile, char[] keyStorePw, String keyStoreType,//
      String keyStoreAlg)

  throws GeneralSecurityException, IOException {

    // With no trust store, trust managers are null. If keyStoreFile is also null, both factories
    // end up null and the default server socket factory is used.
    return create(sslProtocol, port, keyStoreFile, keyStorePw, keyStoreType, keyStoreAlg, //
        null, null, null, null);
  }

  /**
   * Create a secure server socket listening on the given port, using the provided stores.
   * 
   * @param sslProtocol
   *          one of the ssl protocols "TLS", "DEFAULT", "SSL", "SSLv2Hello", "SSLv3", "TLS", "TLSv1", "SSLv3" etc
   * @param port
   *          the port to listen on
   * @param keyStoreFile
   *          the keystore file identifying this server
   * @param keyStorePw
   *          the password for the keystore
   * @param keyStoreType
   *          the type of the keystore, PKCS12" or "JCEKS" or JKS". Leave null if you are not sure
   * @param keyStoreAlg
   *          keystore Algorithm. eg "SunX509", "SunJSSE","IbmX509"
   * @param trustFile
   *          truststore file
   * @param trustStorePw
   *          the password for the truststore
   * @param trustKeyStoreType
   *          the type of the trust key store, PKCS12" or "JCEKS" or JKS". Leave null if you are not sure
   * @param trustKeyStoreAlg
   *          truststore Algorithm. eg "SunX509", "SunJSSE","IbmX509"
   * @return the initalized socket
   * @throws GeneralSecurityException
   *           problems loading keystores/truststores
   * @throws IOException
   *           problems creating the socket
   */
  public static SSLServerSocket create(String sslProtocol, int port, File keyStoreFile, char[] keyStorePw, String keyStoreType,//
      String keyStoreAlg, //
      File trustFile, char[] trustStorePw, String trustKeyStoreType, String trustKeyStoreAlg)

  throws GeneralSecurityException, IOException {

    KeyManagerFactory keyManagerFactory = null;
    // A key store is loaded only when a file is given. A null type or algorithm falls back to the
    // JVM defaults.
    if (keyStoreFile != null) {
      if (keyStoreType == null) {
        keyStoreType = KeyStore.getDefaultType();
      }
      if (keyStoreAlg == null) {
        keyStoreAlg = KeyManagerFactory.getDefaultAlgorithm();
      }
      keyManagerFactory = KeyManagerFactory.getInstance(keyStoreAlg);
      KeyStore keyStore = SSLUtilities.getKeyStore(keyStoreFile, keyStorePw, keyStoreType);
      // The same password both opens the store and unlocks the keys in it.
      keyManagerFactory.init(keyStore, keyStorePw);
    }

    TrustManagerFactory trustManagerFactory = null;
    // The trust store password is used only to load the store, not to initialise the factory.
    if (trustFile != null) {
      if (trustKeyStoreType == null) {
        trustKeyStoreType = KeyStore.getDefaultType();
      }
      if (trustKeyStoreAlg == null) {
        trustKeyStoreAlg = TrustManagerFactory.getDefaultAlgorithm();
      }
      trustManagerFactory = TrustManagerFactory.getInstance(trustKeyStoreAlg);
      KeyStore trustStore = SSLUtilities.getKeyStore(trustFile, trustStorePw, trustKeyStoreType);
      trustManagerFactory.init(trustStore);
    }

    return create(sslProtocol, port, keyManagerFactory, trustManagerFactory);
  }

  public static final SSLServerSocket create(SSLSocketSettings sslSettings) throws GeneralSecurityException, IOException {
    // sslSettings must not be null. Only protocol, port and store fields are used. Settings with a
    // null protocol still produce a secure socket, using TLS or the default factory.
    return create(sslSettings.getSslProtocol(), sslSettings.getPort(), sslSettings.getKeyStoreFile(), sslSettings.getKeyStorePw(),
        sslSettings.getKeyStoreType(), sslSettings.getKeyStoreAlg(), sslSettings.getTrustStoreFile(),
        sslSettings.getTrustStorePw(), sslSettings.getTrustStoreType(), sslSettings.getTrustStoreAlg());
  }

  public static void main(String[] args) throws Exception {
  }
}
