/*
 * Runs a socket server, plain or SSL, that carries out document conversions for clients, with one
 * thread per connection. main parses the arguments into Args, finds the executable with findExe
 * and builds a RemoteConverter. The constructor registers a shutdown hook, opens the server socket
 * and creates the converter, and main then calls run on its own thread. run accepts connections in
 * a loop and passes each to doProcess, whose thread does a handshake and then serves convert
 * requests until the stream ends or shutdown begins. The running flag, the server socket and the
 * single shared converter are used by the accept loop, the client threads and shutdown;
 * conversions on that converter run one at a time, and a service failure makes the converter be
 * discarded and rebuilt.
 */
package com.lanrarix.document.converter;

import com.lanrarix.Version;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLServerSocketWrapper;
import com.lanrarix.util.ssl.SSLSocketSettings;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

/**
 * <p>
 * <b>Restricted for advanced users only</b>. <i>Runs the converter as a
 * separate (remote) process.</i>
 * </p>
 * 
 * <p>
 * The class listens for connections on a port (2100 by default) and services
 * conversion requests.
 * </p>
 * 
 * <p>
 * Note: this port can be expanded to including ssl communications provided the
 * SSL keystore has been configured correctly.
 * </p>
 * 
 * <p>
 * Order of exe searching:
 * <ol>
 * <li>using location from "lanrarix.openoffice.location"</li>
 * <li>in a location specified on the classpath
 * ("lanrarix.openoffice.location.binary.searchpath")</li>
 * </ol>
 * </p>
 */

public class RemoteConverter implements Runnable {

	private static final Logger log = LogManager
			.getLogger(RemoteConverter.class);

	/**
	 * Help text, carried as the message of the IllegalArgumentException that Args throws for -h or
	 * bad input; main logs only that message.
	 */
	private static final String USAGE_MESSAGE = "usage: java "
			+ RemoteConverter.class.getName()
			+ "\n"
			+ "usage: java "
			+ RemoteConverter.class.getName()
			+ " <-h>"
			+ "\n"
			+ "usage: java "
			+ RemoteConverter.class.getName()
			+ " <port> [ssl=alg] "
			+ "\n"
			+ "usage: java "
			+ RemoteConverter.class.getName()
			+ " <exe> <converterClass> <port> [ssl=alg]"
			+ "\n"
			+ "  -h                                   : print this usage"
			+ "\n"
			+ "  <no args>                            : run the converter on port 2100"
			+ "\n"
			+ "  port                                 : run the converter on the given port"
			+ "\n"
			+ "  port ssl=protocol                    : run the converter on the given port and enable SSL with specified protocol"
			+ "\n"
			+ "  exe converterClass port              : set the executable, converter class and port to use"
			+ "\n"
			+ "  exe converterClass port ssl=protocol : set the executable, converter class and port to use and enable SSL with specified protocol"
			+ "\n";

	/**
	 * Platform-specific executable name built by PlatformUtilities from "soffice", used when no
	 * exe argument is given.
	 */
	private static final String DEFAULT_EXE_NAME = PlatformUtilities
			.getExeName("soffice");
	private static final int DEFAULT_PORT = 2100;
	private static final String DEFAULT_CONVERTER_CLASS = "com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";
	/**
	 * Null means no SSL; main builds SSLSocketSettings only when the protocol is non-null.
	 */
	private static final String DEFAULT_SSL_PROTOCOL = null;
	/**
	 * The classes that a handshake or convert request holds; any other class in a client's
	 * stream is refused before it is created.
	 */
	private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
			"com.lanrarix.**;java.lang.*;java.util.*;java.util.concurrent.atomic.*;java.io.File;!*");

	/**
	 * Created lazily by initConverter and set back to null by shutdownConverter; client threads
	 * read it under the RemoteConverter lock and then lock the instance they got while they
	 * convert.
	 */
	private DocumentFormatConverter converter;
	private int port;
	private ServerSocket socket;
	private SSLSocketSettings sslSettings;
	/**
	 * Cleared by shutdown; the accept loop, every client loop and initConverter check it, so after
	 * shutdown no converter is created and client loops stop at their next request.
	 */
	private boolean running;
	/**
	 * Thread currently inside run, kept so shutdown can interrupt it; null when run is not active.
	 */
	private Thread runningThread;
	private String converterClass;
	private File executable;

	/**
	 * Default constructor. Runs the standard converter
	 * (LocalOpenOfficeConverter)
	 * 
	 * @param port
	 *            the port to listen on
	 */
	public RemoteConverter(int port) throws IllegalArgumentException,
			SecurityException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IOException {
		// findExe runs before delegation and throws IllegalArgumentException if the office
		// location property is missing or wrong; the null SSL settings give a plain ServerSocket.
		this(DEFAULT_CONVERTER_CLASS, findExe(DEFAULT_EXE_NAME), port, null);
	}

	/**
	 * Full constructor
	 * 
	 * @param converterClass
	 *            The class of Converter to instantiate
	 * @param executable
	 *            the converter executable to use (if needed)
	 * @param port
	 *            the port to listen on
	 * @param sslSettings
	 *            the SSL settings, or null for a plain socket
	 * @throws IOException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 */
	public RemoteConverter(String converterClass, File executable, int port,
			SSLSocketSettings sslSettings) throws IllegalArgumentException,
			SecurityException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IOException {

		this.port = port;
		this.executable = executable;
		this.converterClass = converterClass;
		this.sslSettings = sslSettings;

		// Lets JVM exit close the server socket and shut the converter down even when shutdown is
		// never called directly.
		Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
			public void run() {
				log.info("Shutting down converter [shutdown hook]");
				shutdown();
			}
		});

		// Must be set before initialize, because initConverter returns at once while running is
		// false and the converter would then stay null until the first request.
		running = true;
		initialize();
	}

	/*
	 * opens the server socket (if needed) and initialises the converter
	 */
	protected void initialize() throws IllegalArgumentException,
			SecurityException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IOException {
		// Null only on the first call; openSocket would otherwise close and replace the socket
		// already open.
		if (socket == null) {
			openSocket();
		}

		initConverter();
	}

	public void run() {
		Socket clientSocket = null;

		// Publishes the current thread so shutdown can interrupt it; note that run sets running
		// back to true, so calling it after shutdown starts accepting again.
		synchronized (this) {
			this.running = true;
			runningThread = Thread.currentThread();
		}

		while (running) {
			try {
				log.trace("Waiting for a connection...");
				// Blocks until a client connects; shutdown closes the server socket, which makes
				// accept throw, and with running false the error is not logged and the loop ends.
				clientSocket = socket.accept();
				log.debug("Accepted a connection.");

				// Returns as soon as the client thread has started, so the loop goes straight back
				// to accept while the client is served.
				doProcess(clientSocket);
			} catch (IOException e) {
				// Object Input/Output Streams handed off to new thread.
				// Don't close them yet!!
				if (running) {
					log.error("Error accepting a connection", e);
					try {
						// a lasting failure (e.g. no file handles left) would otherwise spin
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// shutdown interrupts this thread; the loop re-checks running
					}
				}
			}
		}
		synchronized (this) {
			this.running = false;
			runningThread = null;
		}
	}

	/**
	 * Reads one RemoteConverterHandshakeRequest, decides whether the client shares this machine's
	 * files, compares versions and writes a RemoteConverterHandshakeResponse; the returned isLocal
	 * tells doProcess whether received documents must be cleaned up.
	 */
	private static boolean handShake(Socket clientSocket) throws IOException {

		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;

		try {
			ois = new ObjectInputStream(clientSocket.getInputStream());
			// The filter is set before any object is read, as ObjectInputStream requires, so any
			// class outside the pattern is rejected during deserialisation with an
			// InvalidClassException, which is an IOException.
			ois.setObjectInputFilter(REQUEST_FILTER);

			RemoteConverterHandshakeRequest request = null;
			try {
				request = (RemoteConverterHandshakeRequest) ois.readObject();
			} catch (ClassNotFoundException e) {
				// Wrapped as IOException so doProcess reports it through its IOException branch
				// together with the client address.
				throw new IOException(
						"Class versioning error attempting to handshake with remote converter gateway "
								+ e.getClass() + ":" + e.getMessage());
			}

			// check that the client is the same as me
			ChecksummedFile gatewayFlagFile = request.file;
			// The client sends a ChecksummedFile for a flag file; if this process can read that
			// path and a fresh ChecksummedFile of it equals the one sent, both sides see the same
			// file and the client counts as local.
			boolean isLocal = gatewayFlagFile.flagFile.canRead()
					&& (new ChecksummedFile(gatewayFlagFile.flagFile))
							.equals(gatewayFlagFile);

			if (log.isDebugEnabled()) {
				if (isLocal) {
					log.debug("Connection from LOCAL converter");
				} else {
					// The address is used only in the log line, so a failure to get it is logged
					// and ignored.
					String clientIP = "";
					try {
						clientIP = " (" + clientSocket.getInetAddress().toString() + ")";
					} catch (Exception e) {
						log.warn("Could not get client IP addr", e);
					}
						
					log.debug("Connection from REMOTE converter" + clientIP);
				}
			}

			
			// check the versions
			String[] warnings = null;
			// A mismatch, including a null client version, only produces a warning that is logged
			// and returned in the response; the connection continues.
			if (!Version.getVersion().equals(request.lanrarixVersion)) {
				String warning = "Warning: version mismatch.  Lanrarix core ["
						+ request.lanrarixVersion + "] whereas converter ["
						+ Version.getVersion()
						+ "].  Not a good configuration.";

				warnings = new String[] { warning };

				log.warn(warning);
			}

			// warnings stays null when the versions match.
			RemoteConverterHandshakeResponse response = new RemoteConverterHandshakeResponse(
					warnings, isLocal);

			oos = new ObjectOutputStream(clientSocket.getOutputStream());
			oos.writeObject(response);

			return isLocal;
		} finally {
			// streams handed off to new thread.  Dont close!
			ois = null;
			oos = null;
		}
	}

	/**
	 * Serves one connection on a new thread named "DMClientAgent": handshake first, then a request
	 * loop; the finally block always closes the streams and the socket.
	 */
	private void doProcess(final Socket clientSocket) {
		Thread t = new Thread(new Runnable() {

			public void run() {
				ObjectInputStream ois = null;
				ObjectOutputStream oos = null;

				try {
					boolean isLocal = handShake(clientSocket);
					log.debug("Handshake Completed");

					// Each request gets new object streams; the ObjectInputStream constructor
					// reads a stream header and the ObjectOutputStream constructor writes one, so
					// every request exchange starts with fresh headers on both sides.
					while (running) {
						ois = new ObjectInputStream(clientSocket
								.getInputStream());
						ois.setObjectInputFilter(REQUEST_FILTER);
						oos = new ObjectOutputStream(clientSocket
								.getOutputStream());

						// Blocks until the next request; when the client closes the connection
						// this throws EOFException, which ends the thread quietly.
						RemoteConvertRequest req = (RemoteConvertRequest) ois
								.readObject();

						BasicDocument result = null;
						try {
							//
							// a tyre kick is only a liveness check
							//
							if (req.isTyreKick()) {
								if (log.isDebugEnabled()) {
									log.debug("responding to hello");
								}

								oos.writeObject(new RemoteConvertResponse(true));
								continue;
							}

							// general response
							// make sure that the converter is initialized
							DocumentFormatConverter activeConverter;
							// initConverter rebuilds the converter if an earlier failure discarded
							// it, and reading the field under the same lock gives one consistent
							// reference; any failure is wrapped so it reaches the
							// ConversionServiceFailureException handler.
							try {
								synchronized (RemoteConverter.this) {
									initConverter();
									activeConverter = converter;
								}
							} catch (Exception e) {
								throw new ConversionServiceFailureException(e);
							}

							// A null converter means shutdown has begun; breaking closes the
							// streams and socket without sending a response.
							if (!running || activeConverter == null) {
								break;
							}

							PopulatedFilesCollection docs = req.getDocuments();
							ConversionInstruction instruction = req
									.getInstruction();

							long start = System.currentTimeMillis();
							// Locking the converter serialises conversions across client threads,
							// and the time spent waiting for the lock is stored as the remote wait
							// time; for example, start at 1000 ms and lock gained at 1250 ms gives
							// 250 ms.
							synchronized (activeConverter) {
								long waitTimeForConverter = System
										.currentTimeMillis()
										- start;
								if (log.isDebugEnabled()) {
									log
											.debug("wait for converter:"
													+ waitTimeForConverter
													+ " ms");
								}
								result = activeConverter.convert(docs, instruction);

								// record the wait time
								result.setRemoteWaitTime(waitTimeForConverter);
							}

							oos.writeObject(new RemoteConvertResponse(result));
						} finally {
							// Received documents are cleaned up only for remote clients; result is
							// cleaned up in every case, after the response has been written or, on
							// failure, while still null.
							if (!isLocal) {
								PopulatedFilesCollection.cleanup(req
										.getDocuments());
							}

							// convert request is now done
							BasicDocument.cleanup(result, true);
						}
					}
				} catch (EOFException eofe) {
					// the stream closed.  no need for ceremony
					log.info("No more data to read.  Closing client socket.");
				} catch (ClassNotFoundException cnfe) {
					log.error("Unexpected error in doProcess", cnfe);
				} catch (SocketException e) {
					// client close unexpectedly
					log.warn("Socket Communication lost: " + e.getMessage());
				} catch (StreamCorruptedException e) {
					String remoteHost = "" + clientSocket.getInetAddress()
							+ ":" + clientSocket.getPort();

					// this occurs when the handshake is not properly completed
					log.error("Bad handshake from [remote caller " + remoteHost
							+ "]", e);
				} catch (SSLException e) {
					String remoteHost = "" + clientSocket.getInetAddress()
							+ ":" + clientSocket.getPort();

					// this occurs when the handshake is not properly
					// completed
					// (or no data received - normally via a port scan)
					log.error("SSL error [remote caller " + remoteHost + "]:"
							+ e.getMessage() + ".  Ignoring connection.");
				} catch (IOException ioe) {
					String remoteHost = "" + clientSocket.getInetAddress()
							+ ":" + clientSocket.getPort();

					log.error("Unexpected error in doProcess [remote caller "
							+ remoteHost + "]", ioe);
				} catch (ConversionServiceFailureException e) {
					// -- the converter has crashed.  Restart
					if (e.isDueToServiceFailure()) {
						try {
							Throwable rootCause = e.getCause() == null ? e
									: ExceptionUtils.getRootCause(e);
							log.info("underlying service failure ["
									+ rootCause.getClass().getName() + ":"
									+ e.getMessage() + "].  Restarting.");

							shutdownConverter();
							initConverter();
						} catch (IllegalArgumentException e1) {
							log.error("Error initializing converter", e1);
						} catch (SecurityException e1) {
							log.error("Error initializing converter", e1);
						} catch (ClassNotFoundException e1) {
							log
									.error(
											"Error initializing converter.  Please check your setting for \"lanrarix.openoffice.location\" (currently \""
													+ DMProperties
															.getString("lanrarix.openoffice.location")
													+ "\")", e1);
						} catch (InstantiationException e1) {
							log.error("Error initializing converter", e1);
						} catch (IllegalAccessException e1) {
							log.error("Error initializing converter", e1);
						} catch (InvocationTargetException e1) {
							log
									.error(
											"Error initializing converter.  Please check your setting for \"lanrarix.openoffice.location\" (currently \""
													+ DMProperties
															.getString("lanrarix.openoffice.location")
													+ "\")", e1);
						} catch (NoSuchMethodException e1) {
							log.error("Error initializing converter", e1);
						} catch (IOException e1) {
							log.error("Error initializing converter", e1);
						}
					} else {
						log.error("Unexpected error in doProcess", e);
					}
				} catch (ConversionException ce) {
					log.error("Unexpected error in doProcess", ce);
				} finally {

					// Output stream, input stream and socket are closed in that order, each
					// failure ignored, so the socket close is always attempted.
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException ioe) {
							// nothing can be done now anyway
						}
					}
					oos = null;

					if (ois != null) {
						try {
							ois.close();
						} catch (IOException ioe) {
							// nothing can be done now anyway
						}
					}
					ois = null;

					try {
						clientSocket.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}

		}, "DMClientAgent");

		t.start();
	}

	/**
	 * Synchronized with initConverter and shutdownConverter; the interrupt wakes a run thread that
	 * is sleeping after an accept error, and closing the server socket unblocks accept. It may run
	 * twice, from a direct call and from the shutdown hook.
	 */
	public synchronized void shutdown() {
		log.info("Shutting down");
		running = false;
		if (runningThread != null) {
			runningThread.interrupt();
			runningThread = null;
		}
		if (socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				log.error("An error occurred closing the server socket.", e);
				e.printStackTrace();
			}
		}

		shutdownConverter();
	}

	/*
	 * Open a server socket on the current port, closing any existing one
	 * first.
	 */
	private void openSocket() throws IOException {
		// The old socket must be closed first, or the port would stay bound and the new socket
		// would fail to bind.
		if (socket != null) {
			this.socket.close();
		}

		this.socket = createSocket(port, sslSettings);
	}

	/**
	 * The plain branch binds to port; the SSL branch builds the socket from sslSettings alone, so
	 * the port there must already be in the settings, as main sets it. Security errors are
	 * rethrown as IOException.
	 */
	private static ServerSocket createSocket(int port,
			SSLSocketSettings sslSettings) throws IOException {

		ServerSocket socket;
		if (sslSettings == null) {
			// normal communication
			log.info("starting socket:" + port);
			socket = new ServerSocket(port);
		} else {
			// ssl connection required
			log.info("starting ssl socket:" + port);
			try {
				socket = SSLServerSocketWrapper.create(sslSettings);
			} catch (GeneralSecurityException e) {
				log.error("Unable to create encrypted server socket", e);

				throw new IOException("Unable to create encrypted server socket:"
						+ e.getMessage());
			}
		}

		return socket;
	}

	/**
	 * Attempts to stop the converter.
	 */
	private synchronized void shutdownConverter() {

		log.info("Shutdown initiated");
		if (converter != null) {
			try {
				converter.shutdown();
			} catch (RuntimeException e) {
				log.warn("Error shutting down converter", e);
			}

			this.converter = null;
		}

	}

	/**
	 * Creates the converter if it does not exist yet (only while running).
	 */
	private synchronized void initConverter() throws IllegalArgumentException,
			SecurityException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IOException {

		// Once shutdown has begun no converter is created and callers see null.
		if (!running) {
			return;
		}

		if (converter == null) {
			// Only created when none exists, so repeated calls from every request reuse the same
			// converter.
			converter = DocumentFormatConverterFactory.getConverter(
					converterClass, executable, Boolean.FALSE);

			log.info("Converter init");
		}
	}

	/**
	 * Command-line settings parsed by extractArgs and read directly by main.
	 */
	private static class Args {
		private final String converterClass;
		private final String exeName;
		private final int port;
		private final String sslProtocol;

		/**
		 * Convenience constructor
		 * 
		 * @param exeName
		 * @param converterClass
		 * @param port
		 * @param sslProtocol
		 */
		public Args(String exeName, String converterClass, int port,
				String sslProtocol) {
			this.converterClass = converterClass;
			this.exeName = exeName;
			this.port = port;
			this.sslProtocol = sslProtocol;
		}

		/**
		 * Arguments by count: 0 gives all defaults, 1 gives -h or a port, 2 gives a port and an
		 * SSL spec, 3 gives exe, class and port, 4 adds an SSL spec. For example, "soffice MyConv
		 * 2200 ssl=TLS" gives port 2200 and protocol "TLS"; any other count is invalid.
		 */
		private static Args extractArgs(String[] args)
				throws IllegalArgumentException {
			if (args.length == 0) {
				return new Args(DEFAULT_EXE_NAME,
						DEFAULT_CONVERTER_CLASS, DEFAULT_PORT,
						DEFAULT_SSL_PROTOCOL);
			} else if (args.length == 1) {
				// Help is reported as an exception so main prints the usage through its
				// IllegalArgumentException handler.
				if ("-h".equalsIgnoreCase(args[0].trim())) {
					throw new IllegalArgumentException(USAGE_MESSAGE);
				} else {
					int port = extractPort(args[0]);

					return new Args(DEFAULT_EXE_NAME, DEFAULT_CONVERTER_CLASS, port,
							DEFAULT_SSL_PROTOCOL);
				}
			} else if (args.length == 2) {
				int port = extractPort(args[0]);
				String sslProtocol = extractSSLProto(args[1]);

				return new Args(DEFAULT_EXE_NAME, DEFAULT_CONVERTER_CLASS, port,
						sslProtocol);
			} else if (args.length == 3) {
				int port = extractPort(args[2]);
				return new Args(args[0], args[1], port, DEFAULT_SSL_PROTOCOL);
			} else if (args.length == 4) {
				int port = extractPort(args[2]);
				String sslProtocol = extractSSLProto(args[3]);

				return new Args(args[0], args[1], port, sslProtocol);
			}

			throw new IllegalArgumentException("Invalid parameters\n"
					+ USAGE_MESSAGE);
		}

		private static int extractPort(String arg) {
			try {
				// Only checks that the text is numeric; a port outside 0 to 65535 fails later when
				// the ServerSocket is created.
				return Integer.parseInt(arg.trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"Invalid port number [" + arg + "]" + "\n"
								+ USAGE_MESSAGE);
			}
		}

		private static String extractSSLProto(String arg) {
			try {
				// After trimming, the text must start with lowercase "ssl="; the rest is the
				// protocol, so "ssl=TLSv1.2" gives "TLSv1.2".
				if (!arg.trim().startsWith("ssl=")) {
					throw new IllegalArgumentException(
							"Invalid ssl spec [" + arg + "]"
									+ ".  Must be \"ssl=xxx\"\n" + USAGE_MESSAGE);
				}
				return arg.trim().substring("ssl=".length());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"Invalid port number [" + arg + "]" + "\n"
								+ USAGE_MESSAGE);
			}
		}
	}


	/**
	 * Locates the executable name. The following steps are taken:
	 * <ol>
	 * <li>using location from "lanrarix.openoffice.location"
	 * <li>in a location specified on the classpath
	 * ("lanrarix.openoffice.location.binary.searchpath")
	 * </ol>
	 * 
	 * @param exeName
	 *            the name of the executable
	 * @throws IllegalArgumentException.
	 *             if no executable can be found
	 */
	private static File findExe(String exeName) throws IllegalArgumentException {

		String propName = "lanrarix.openoffice.location";
		// The location property must be set and must exist on disk; otherwise an
		// IllegalArgumentException describes which of the two checks failed.
		String officePath = DMProperties.getString(propName);
		if (officePath == null) {
			throw new IllegalArgumentException(
					"Could not find property:\"lanrarix.openoffice.location\"");
		} else if (!new File(officePath).exists()) {
			throw new IllegalArgumentException(
					"Could not find Open Office.  Property:\"lanrarix.openoffice.location\" set incorrectly?  value="
							+ officePath);
		}

		// Each ";"-separated entry is tried as location/entry/exeName, and the first readable file
		// wins; with location L and searchpath "program;bin", L/program/exe is tried before
		// L/bin/exe.
		String[] binPaths = DMProperties.getStringArray(
				"lanrarix.openoffice.location.binary.searchpath", ";");

		// Stays null when the searchpath is empty, which the check below reports as not found.
		File executableFile = null;
		// look for the first existing path for the exec.
		for (int i = 0; i < binPaths.length; i++) {
			executableFile = new File(officePath + "/" + binPaths[i] + "/"
					+ exeName);
			if (executableFile.canRead()) {
				break;
			}
		}

		// throw an exception if there is no executable
		if (executableFile == null || !executableFile.canRead()) {
			throw new IllegalArgumentException("Could not find the executable \""
				+ exeName + "\" in the searchpath \""
				+ DMProperties
						.getString("lanrarix.openoffice.location.binary.searchpath")
				+ "\" under \"" + officePath + "\"");

		}

		return executableFile;
	}

	public static void main(String[] args) throws ClassNotFoundException,
			IllegalArgumentException, SecurityException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IOException {
		try {
			String version = Version.getVersion();

			if (log.isInfoEnabled()) {
				log.info("Lanrarix version [" + version + "] initialising at Remote Converter");
				log.info("Please wait...");
			}
			
			// Usage and argument errors come back as IllegalArgumentException, logged by message
			// only.
			Args extractedArgs = Args.extractArgs(args);
			File locatedOOExe = findExe(extractedArgs.exeName);

			if (log.isDebugEnabled()) {
				log.debug("Executable:" + locatedOOExe.getPath());
			}

			// The port is copied into the settings because createSocket's SSL branch builds the
			// socket from the settings alone.
			SSLSocketSettings sslSettings = null;
			if (extractedArgs.sslProtocol != null) {
				sslSettings = new SSLSocketSettings();

				sslSettings.setSslProtocol(extractedArgs.sslProtocol);
				sslSettings.setPort(extractedArgs.port);
			}

			RemoteConverter converter = new RemoteConverter(
					extractedArgs.converterClass, locatedOOExe, extractedArgs.port, sslSettings);
			log.info("Remote Converter listening on port " + extractedArgs.port);
			// Runs the accept loop on the main thread, blocking until shutdown.
			converter.run();
		} catch (BindException e) {
			// Usually means the port is already in use; only the message is logged.
			log.error("Converter terminating: " + e.getMessage());
		} catch (InvocationTargetException e) {
			// Reflection failures while creating the converter class; a NoClassDefFoundError cause
			// points the user to the office location setting.
			if (e.getCause() == null) {
				log.error("Converter terminating:", e);
			} else if (e.getCause() instanceof NoClassDefFoundError) {
				log.error(
						"Error initializing converter.  Please check your setting for \"lanrarix.openoffice.location\" (currently \""
								+ DMProperties
										.getString("lanrarix.openoffice.location") + "\")",
						e.getCause());
			} else if (e.getCause() instanceof ConversionException) {
				log.error("Converter terminating:", e.getCause());
			} else {
				log.error("Converter terminating:", e);
			}

		} catch (IllegalArgumentException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error("Converter terminating", e);
		}
	}
}
