package com.lanrarix.util.ssl;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A convenient wrapper around an ssl client socket. It essentially buys you no behaviour - SSLSocket can already be used on its own,
 * just to reduce code effort.
 *
 */
public class SSLClientSocketWrapper {
  
  private static final Logger log = LogManager.getLogger(SSLClientSocketWrapper.class);

  /**
   * Wrap the existing socket to hide the multitude of setup required to perform an ssl handshake.
   * 
   * @param socket
   *          the socket to wrap
   * @param sslProtocol
   *          one of the ssl protocols "TLS", "DEFAULT", "SSL", "SSLv2Hello", "SSLv3", "TLS", "TLSv1", "SSLv3" etc
   * @param host
   *          name of host
   * @param port
   *          port number
   * @param keyManagerFactory
   *          keymanager factory if null will not use any keymanagers in the ssl context
   * @param trustManagerFactory
   *          trustmanager factory if null will not use any trustmanagers in the ssl context
   * @return the wrapped socket after the handshake has been started
   * @throws GeneralSecurityException
   *           problems setting up the ssl context
   * @throws IOException
   *           problems creating the socket or performing the handshake
   */
  public static SSLSocket wrap(Socket socket, String sslProtocol, String host, int port, KeyManagerFactory keyManagerFactory,
      TrustManagerFactory trustManagerFactory) throws GeneralSecurityException, IOException
  {

    // A null protocol falls back to "TLS".
    if (sslProtocol == null) {
      sslProtocol = "TLS";
    }

    /**
     * Create a context that uses those truststore/keystore.
     */
    SSLContext sc = SSLContext.getInstance(sslProtocol);

    // A null array passed to SSLContext.init makes JSSE use the installed providers' default
    // managers for that role.
    KeyManager[] keyManagers = keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers();
    TrustManager[] trustManagers = trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers();

    log.debug("initializing client secure socket with key managers:" + (keyManagers == null ? 0 : keyManagers.length)
        + ", trust managers :" + (trustManagers == null ? 0 : trustManagers.length));
    sc.init(keyManagers, trustManagers, new SecureRandom());

    /**
     * Get socket factory and create our socket with the socket factories we formed from the stores we loaded
     */
    SSLSocketFactory tlsSocketF = sc.getSocketFactory();
    boolean closeUnderlyingSocketOnClose = true; // closing the ssl socket also closes the wrapped socket
    // Layers TLS over the already connected socket; no new connection is made. Host and port name
    // the peer for the TLS session.
    SSLSocket s = (SSLSocket) tlsSocketF.createSocket(socket, host, port, closeUnderlyingSocketOnClose);
    /**
     * yes..we are the client
     */
    s.setUseClientMode(true);
    // Registered before startHandshake so that the completion of the first handshake is reported.
    s.addHandshakeCompletedListener(new HandshakeCompletedListener() {
      public void handshakeCompleted(HandshakeCompletedEvent evt) {
        if (log.isDebugEnabled()) {
          try {
            // getPeerCertificates throws if the peer was not authenticated. The catch keeps that
            // from failing the handshake callback; it is only logged.
            Certificate[] certificates = evt.getSession().getPeerCertificates();
            for (int i = 0; (certificates != null) && (i < certificates.length); i++) {
              log.debug("Connected using peer certificate [" + i + "]:" + certificates[i]);
            }
          } catch (Exception e) {
            log.warn("Unable to list peer certificates used", e);
          }
        }
        log.info("secure handshake completed for protocol:" + evt.getSession().getProtocol());
      }
    });

    log.debug("starting handshake");
    // A failure during the initial handshake propagates to the caller as an IOException.
    s.startHandshake();
    return s;
  }

  public static SSLSocket wrap(Socket socket,

  String sslProtocol,
      String host,//
      int port, //

      File trustStoreFile, char[] trustStorePw, String trustStoreType, String trustStoreAlg)

  throws IOException, GeneralSecurityException {

    // Passes no key store, so only a server that does not ask for client certificates will accept
    // the connection.
    return wrap(socket, sslProtocol, //
        host, port, //
        null, null, null, null, // no client keys needed if server doesn't require it.
        trustStoreFile, trustStorePw, trustStoreType, trustStoreAlg);

  }

  /**
   * Wrap the given socket for the given host and port, using the provided settings.
   * 
   * @param socket
   *          the socket to wrap
   * @param sslProtocol
   *          one of the ssl protocols "TLS", "DEFAULT", "SSL", "SSLv2Hello", "SSLv3", "TLS", "TLSv1", "SSLv3" etc
   * @param host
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
   * @return the socket created from the connection.
   * @throws GeneralSecurityException
   *           problems loading keystores/truststores
   * @throws IOException
   *           problems creating the socket or performing the handshake
   */
  public static SSLSocket wrap(Socket socket, String sslProtocol, String host, int port, File keyStoreFile, char[] keyStorePw,
      String keyStoreType, String keyStoreAlg, //
      File trustStoreFile, char[] trustStorePw, String trustStoreType, String trustStoreAlg)
      throws IOException, GeneralSecurityException
  {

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
    // With no trust store file, trustManagerFactory stays null and the default trust managers
    // apply.
    if (trustStoreFile != null) {
      if (trustStoreType == null) {
        trustStoreType = KeyStore.getDefaultType();
      }
      if (trustStoreAlg == null) {
        trustStoreAlg = TrustManagerFactory.getDefaultAlgorithm();
      }

      trustManagerFactory = TrustManagerFactory.getInstance(trustStoreAlg);
      KeyStore trustStore = SSLUtilities.getKeyStore(trustStoreFile, trustStorePw, trustStoreType);
      trustManagerFactory.init(trustStore);
    }

    return wrap(socket, sslProtocol, host, port, keyManagerFactory, trustManagerFactory);
  }

  /**
   * Wrap the given socket, using the provided settings.
   * 
   * @param socket
   *          the socket to wrap
   * @param sslSettings
   *          the settings to use for the connection
   * @return the socket created from the connection.
   * @throws GeneralSecurityException
   *           problems loading keystores/truststores
   * @throws IOException
   *           problems creating the socket or performing the handshake
   */
  public static SSLSocket wrap(Socket socket, SSLClientSocketSettings sslSettings) throws IOException, GeneralSecurityException {
    // sslSettings must not be null. isNonSecure() is not consulted here, so a null protocol is
    // still wrapped, using TLS.
    return wrap(socket, //
        sslSettings.getSslProtocol(), sslSettings.getHostname(), sslSettings.getPort(), //
        sslSettings.getKeyStoreFile(), sslSettings.getKeyStorePw(), sslSettings.getKeyStoreType(), sslSettings.getKeyStoreAlg(), //
        sslSettings.getTrustStoreFile(), sslSettings.getTrustStorePw(), sslSettings.getTrustStoreType(),
        sslSettings.getTrustStoreAlg());
  }

  public static void main(String[] args) throws Exception {
  }

}
