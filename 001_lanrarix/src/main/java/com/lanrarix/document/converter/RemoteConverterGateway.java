/*
 * Client side of a socket-based conversion service. It connects to a remote converter and learns
 * through a handshake whether that converter shares this host. Each RemoteConvertRequest is then
 * sent as a serialized object and a RemoteConvertResponse read back. The ConverterSocket in socket
 * is the shared state: establishConnection replaces it, closeSocket clears it, and convert
 * reconnects when it is null. kickTheTyres either rebuilds an old connection or sends a tyre-kick
 * request over an idle one, so a dead remote side surfaces as a ConversionServiceFailureException
 * outside a real conversion.
 */
package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.ModuleTiming;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;
import com.lanrarix.util.ssl.SSLClientSocketWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

public class RemoteConverterGateway implements DocumentFormatConverter {

  private static final Logger log = LogManager.getLogger(RemoteConverterGateway.class);

  /**
   * Read without a default and passed to Socket.connect as the connect timeout in milliseconds,
   * where 0 means wait indefinitely.
   */
  private static final int CONNECTION_TIMEOUT = DMProperties.getInt("lanrarix.converter.remote.socket.timeout");

  /**
   * Idle limit for kickTheTyres: once more than this many milliseconds (30000 by default) pass
   * since the last response, a tyre-kick request is sent.
   */
  private static final int KEEPALIVE_TRIGGER_AGE = DMProperties.getInt("lanrarix.converter.pool.remote.management.triggerAge", 30000);
  /**
   * Age limit measured from connection set-up, 240000 ms by default; past it kickTheTyres
   * reconnects instead of sending a keep-alive.
   */
  private static final int REMOTE_CONNECTION_LIFESPAN = DMProperties.getInt("lanrarix.converter.pool.remote.management.lifeSpan", 240000);

  private static final boolean NETWORK_DIAGNOSTICS_LOGGING = DMProperties.getBoolean("lanrarix.converter.pool.networkDiag.logging.enabled", false);

  private String host;
  private int port;
  /**
   * Null before the first connection, after shutdown and after a failed establishConnection;
   * convert then reconnects and isLocal returns false.
   */
  private ConverterSocket socket;
  /**
   * Both stream fields are replaced on every request and are kept only so shutdown can close the
   * latest ones.
   */
  private ObjectOutputStream oos;
  private ObjectInputStream ois;
  private ModuleTiming moduleTiming;
  private SSLClientSocketSettings sslSettings;

  /**
   * Connects and handshakes immediately, so an unreachable or failing converter makes construction
   * throw IOException.
   */
  public RemoteConverterGateway(String host, int port) throws IOException {
    this.host = host;
    this.port = port;
    establishConnection(false);
  }

  public RemoteConverterGateway(String host, int port, SSLClientSocketSettings sslSettings) throws IOException {
    this.host = host;
    this.port = port;
    this.sslSettings = sslSettings;
    establishConnection(false);
  }

  public synchronized BasicDocument convert(PopulatedFilesCollection documents, ConversionInstruction instruction) throws ConversionException {
    return convert(new RemoteConvertRequest(documents, instruction));
  }

  private synchronized BasicDocument convert(final RemoteConvertRequest request) throws ConversionServiceFailureException {

    if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled()) {
      if (request.isTyreKick()) {
        log.info("Sending keep alive to " + host + ":" + port);
      } else {
        log.info("About to convert a document.");
      }
    }

    try {
      // Reconnects after shutdown or a failed repair; an IOException from this attempt is wrapped
      // like any send failure below.
      if (socket == null) {
        establishConnection(false);
      }

      // A new ObjectOutputStream per request writes a fresh serialization header, and each
      // response is read through a new ObjectInputStream in the same way.
      oos = new ObjectOutputStream(socket.socket.getOutputStream());
			// Uses the handshake result: when the converter is on another host the documents are
			// switched to streaming before being written. Tyre kicks carry null documents, so they
			// are excluded first.
			if (!request.isTyreKick() && !socket.converterIsOnSameHost) {
				request.getDocuments().setStreamingFiles(true);
			}
      oos.writeObject(request);

      if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled() && !request.isTyreKick()) {
        log.info("About to read the converted document");
      }

      ois = new ObjectInputStream(socket.socket.getInputStream());
      final RemoteConvertResponse response = (RemoteConvertResponse) ois.readObject();

      // refreshed for every response so tyre kick responses also reset the keep alive clock
      socket.lastRemoteContactTime = System.currentTimeMillis();

      // Tyre kicks return null, which kickTheTyres discards; only real conversions yield a
      // document.
      if (response.isTyreKick()) {
        if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled()) {
          log.info("Got response to hello.");
        }
        return null;
      }

      final BasicDocument convertedDoc = response.getDocumentResult();

      if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled()) {
        log.info("Finished converting the document.");
        log.info("Wait time at remote converter:" + convertedDoc.getRemoteWaitTime() + " ms");
      }
      return convertedDoc;
    } catch (IOException e) {
      throw new ConversionServiceFailureException("Unable to convert document on " + host + ":" + port, e);
    }catch (ClassNotFoundException e) {
      throw new ConversionServiceFailureException("Unable to convert document on " + host + ":" + port, e);
    }
  }

  /**
   * Each close helper ignores errors and nulls its field, so shutdown can run more than once, and
   * a later convert opens a new connection.
   */
  public void shutdown() {
    log.debug("Shutting down");

    closeInputStream();
    closeOutputStream();
    closeSocket();
  }

  private void closeInputStream() {
    try {
      if (ois != null) {
        ois.close();
      }
    } catch (IOException ioe) {
    }
    ois = null;
  }

  private void closeOutputStream() {
    try {
      if (oos != null) {
        oos.close();
      }
    } catch (IOException ioe) {
    }
    oos = null;
  }

  private void closeSocket() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      log.error(e);
      e.printStackTrace();
    }
    socket = null;
  }

  /**
   * Pairs the raw socket with the handshake's locality flag and with the two timestamps that
   * kickTheTyres compares against its limits.
   */
  private static class ConverterSocket {
    private final Socket socket;
    private final boolean converterIsOnSameHost;
    private final long connectionEstablishedTime;
    private long lastRemoteContactTime;

    public ConverterSocket(final Socket socket, final boolean converterIsOnSameHost, final long connectionEstablishedTime) {
      this.socket = socket;
      this.converterIsOnSameHost = converterIsOnSameHost;
      this.connectionEstablishedTime = connectionEstablishedTime;
      // set this but then its only updated when there is communication
      this.lastRemoteContactTime = connectionEstablishedTime;
    }

    public void close() throws IOException {
      socket.close();
    }
  }

  /**
   * Closes any existing connection and connects (with SSL if configured) to the remote converter,
   * performing the handshake to determine whether the converter is on the same host.
   */
  private void establishConnection(boolean logWarning) throws IOException {
    // Dropping the old connection first means a failed attempt leaves socket null rather than
    // pointing at a stale connection.
    closeSocket();

    Socket socket = new Socket();
    InetSocketAddress addr = new InetSocketAddress(this.host, this.port);

    try {
      // The TCP connect happens before any SSL wrapping, so the timeout applies to this connect
      // call.
      socket.connect(addr, CONNECTION_TIMEOUT);

      if (sslSettings != null) {
        socket = SSLClientSocketWrapper.wrap(socket, sslSettings);
      }

      boolean runningLocally = handShake(socket);

      log.info("Connected to " + (sslSettings == null ? "plain" : "SSL") + " endpoint [" + host + ":" + port + "]");
      long now = System.currentTimeMillis();
      // socket is assigned only after a successful handshake, so isLocal never reports a
      // connection whose locality is unknown.
      this.socket = new ConverterSocket(socket, runningLocally, now);
    } catch (IOException e) {
      closeQuietly(socket);
      if (logWarning) {
        log.warn("Unable to connect to remote converter: (" + host + ":" + port + ")");
      }
      throw e;
    } catch (GeneralSecurityException e) {
      closeQuietly(socket);
      if (logWarning) {
        log.warn("Unable to create secure connection to remote converter: (" + host + ":" + port + ")");
      }
      throw new IOException("Unable to create secure connection:" + e.getMessage());
    }
  }

  private static void closeQuietly(final Socket s) {
    try {
      s.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Checks if the file is the same from the same host. If it is it's faster to keep the files local
   */
  private static boolean handShake(final Socket socket) throws IOException {
    if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled()) {
      // means that once connection has been established if things go wrong at least we get some information on this
      log.info("Connected to remote:" + socket.getRemoteSocketAddress());
    }

    // The flag file holds fixed text plus the current time and a random number, so each handshake
    // sends distinct content. The remote side judges from the checksummed file whether it can see
    // this host, and finally deletes the file whether or not the exchange succeeds.
    File tmpFile = FileUtilities.createTempFile("dmHS", String.valueOf(System.currentTimeMillis()));
    FileOutputStream fout = null;
    ObjectOutputStream oos = null;
    ObjectInputStream ois = null;

    boolean isLocalToSameHost;

    try {
      fout = new FileOutputStream(tmpFile);
      fout.write("DM FLAG FILE\nThis is some data with random elements to facilitate converter locality testing\n".getBytes());
      fout.write(String.valueOf(System.currentTimeMillis()).getBytes());
      fout.write(String.valueOf(Math.random() * 100000).getBytes());
      fout.flush();
      fout.close();
      fout = null; // to avoid second fout close in the finally
      
      final RemoteConverterHandshakeRequest req = new RemoteConverterHandshakeRequest(tmpFile);
      oos = new ObjectOutputStream(socket.getOutputStream());
      oos.writeObject(req);
      
      ois = new ObjectInputStream(socket.getInputStream());
      try{
        RemoteConverterHandshakeResponse resp = (RemoteConverterHandshakeResponse)ois.readObject();
        // warnings may be null; each entry is logged, and none of them fails the handshake.
        if( resp.warnings != null ){
          for( int i=0;i<resp.warnings.length;i++ ){
            log.warn(resp.warnings[i]);
          }
        }
        isLocalToSameHost = resp.isLocalToSameHost;
      }catch( ClassNotFoundException e ){
        throw new IOException("Class versioning error attempting to handshake with remote converter "+e.getClass()+":"+e.getMessage());
      }
      
      return isLocalToSameHost;
    }finally{
      
      oos = null; // NOT calling close() as we don't want to close the socket
      ois = null; // NOT calling close() as we don't want to close the socket

      FileUtilities.close(fout);
      FileUtilities.delete(tmpFile);
    }
  }

  public ModuleTiming getModuleTiming() {
    return moduleTiming;
  }

  public void setModuleTiming(ModuleTiming moduleTiming) {
    this.moduleTiming = moduleTiming;
  }

  /**
   * Returns false instead of throwing, so a caller can retry a failed converter until it comes
   * back.
   */
  public boolean repair() {
    try {
      if (log.isDebugEnabled()) {
        log.debug("Attempting to repair remote converter (" + host + ":" + port + ")");
      }
      establishConnection(false);
      if (log.isInfoEnabled()) {
        log.info("Converter now online (" + host + ":" + port + ")");
      }
      return true;
    } catch (IOException e) {
      if (log.isDebugEnabled()) {
        log.debug("Attempt to repair remote converter (" + host + ":" + port + ") failed: " + e.getMessage());
      }
      return false;
    }
  }

  /**
   * Ensures the converter connection is up-to-date and healthy by keeping the converter busy enough so that if the converter was down on the other side it would fail and get removed from the pool.
   * @throws ConversionException
   */
  public void kickTheTyres() throws ConversionException {
    // Example with the defaults: connected at 0 with the last reply at 200000. A call at 250000
    // exceeds the 240000 life span and reconnects, which resets both times. A call at 235000
    // instead sees 35000 ms of silence, above 30000, and sends a tyre kick.
    final long now = System.currentTimeMillis();
    if (socket == null) {
      // no connection established
      return;
    }
    if ((now - socket.connectionEstablishedTime) > REMOTE_CONNECTION_LIFESPAN) {

      try {
        if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled()) {
          log.info("Connection passed life-span, re-establishing to " + host + ":" + port);
        }
        establishConnection(false);
      } catch (IOException e) {
        throw new ConversionServiceFailureException("Unable to establish connection to " + host + ":" + port, e);
      }
    } else if ((now - socket.lastRemoteContactTime) > KEEPALIVE_TRIGGER_AGE) {
			// A failed keep-alive surfaces as ConversionServiceFailureException from convert.
			convert(new RemoteConvertRequest(true));
    }
  }

  public boolean isLocal() {
    return socket != null && socket.converterIsOnSameHost;
  }

  public String getDescription() {
    return "remote "+host+":"+port+"";
  }
}
