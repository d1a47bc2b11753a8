/*
 * Sends javax.mail messages on a fixed pool of daemon threads, each keeping its own SMTP Transport
 * in a field of the thread. initialize must run first, since doSend and testConnection submit to
 * the executor it creates. Both block until their task finishes and rethrow the task's failure as
 * a MessagingException. Inside a task, getTransport creates or rebuilds the current thread's
 * transport and records it in a shared synchronized list, so shutdown can close every transport.
 * retryingConnect and doSendTask wrap connect and send in retry loops sized by the gateway
 * properties.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.mail.smtp.SMTPAddressFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportListener;

/**
 * A class to ensure that:
 * 1. Connections to the mail system are pooled suitably.  EG Only use one connection per thread.
 * 2. Use a fixed size thread pool for sending queue.  These threads share the connections above.
 */
public class MailSystemTransportAwareExecutor {
	private static final Logger log = LogManager.getLogger(MailSystemTransportAwareExecutor.class);
	
	/**
	 * Null until initialize creates the pool.
	 */
	private ExecutorService mailThreadsExecutor;
	/**
	 * Transports are added from pool threads and removed from closeTransport, so the list is
	 * synchronized.
	 */
	private List<Transport> mailTransports = Collections.synchronizedList(new ArrayList<Transport>());
	
	private final MailSystemGatewayProperties providerProps;
	private final Session session;
	private final int threadPoolSize;
	/**
	 * Compared with the milliseconds a send task waited in the queue before it started.
	 */
	private final long waitWarningDuration;
	
	public MailSystemTransportAwareExecutor(
			final MailSystemGatewayProperties providerProps,
			final Session session,
			final int threadPoolSize,
			final long waitWarningDuration) {
		
		this.providerProps = providerProps;
		this.session = session;
		this.threadPoolSize = threadPoolSize;
		this.waitWarningDuration = waitWarningDuration;
	}
	
	/**
	 * The synchronized null check makes repeated calls create only one pool.
	 */
	public synchronized void initialize() {
		if (mailThreadsExecutor == null ) {
			log.info("Mail System initializing with transport thread pool size:" + threadPoolSize);
			
			mailThreadsExecutor = Executors.newFixedThreadPool(threadPoolSize, new TransportThreadFactory() );
		}
	}


	public synchronized void shutdown() {
		if (mailThreadsExecutor != null ) {
			mailThreadsExecutor.shutdown();
			
			// Iterates over a copy because closeTransport removes each transport from the shared
			// list.
			for (Transport t : new ArrayList<Transport>(mailTransports)) {
				closeTransport(t);
			}
		}
	}
	
	/**
	 * Blocks the caller until a pool thread has finished the send. startTime is taken before
	 * submit, so the task can measure its queue wait.
	 */
	public void doSend(final Message msg) throws MessagingException {
		final long startTime = System.currentTimeMillis();

		
		final Callable<Void> call = new Callable<Void>() {
			@Override
			public Void call() throws MessagingException {
				final long waitTime = System.currentTimeMillis() - startTime;
				if ( waitTime > waitWarningDuration ) {
					log.warn("Waited longer than expected in queue to send email.  millis " + waitTime );
				}
				doSendTask(msg);
				
				return null;
			}
		};
		
		try {
			mailThreadsExecutor.submit(call).get();
		} catch (InterruptedException e) {
			throw new MessagingException("Interrupted sending email", e);
		} catch (ExecutionException e) {
			// A MessagingException from the task is rethrown unchanged, keeping its own cause,
			// such as an SMTPAddressFailedException. Other exceptions are wrapped, and an Error is
			// wrapped through the ExecutionException.
			final Throwable cause = e.getCause();
			if ( cause instanceof MessagingException ) {
				throw (MessagingException) cause;
			} else if  ( cause instanceof Exception ) {
				throw new MessagingException("Error sending email", (Exception) cause);
			} else {
				throw new MessagingException("Error sending email", e);
			}
		}
	}

	
	/**
	 * Connects on a pool thread because getTransport casts the current thread to TransportThread.
	 * The connection stays open on that thread's transport.
	 */
	public void testConnection()
			throws MessagingException {
		
		final Callable<Void> call = new Callable<Void>() {
			@Override
			public Void call() throws MessagingException {
				retryingConnect(providerProps.username, providerProps.password);
				return null;
			}
		};

		try {
			mailThreadsExecutor.submit(call).get();
		} catch (InterruptedException e) {
			throw new MessagingException("Interrupted testing email connection", e);
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			if ( cause instanceof MessagingException ) {
				throw (MessagingException) cause;
			} else if  ( cause instanceof Exception ) {
				throw new MessagingException("Error testing email connection", (Exception) cause);
			} else {
				throw new MessagingException("Error sending email", e);
			}
		}
	}
	
	
	
	/**
	 * Runs mailSendRetryMaxTimes + 1 times at most. With 2, attempts run at i = 0, 1 and 2;
	 * retryOk is true for the first two, and a failure at i = 2 is rethrown.
	 */
	private void doSendTask(final Message msg) throws MessagingException {
		for (int i = 0; i <= providerProps.mailSendRetryMaxTimes; i++) {
			final boolean retryOk = ( i < providerProps.mailSendRetryMaxTimes ) ;
			
			// If the existing transport is no longer connected, reconnect it
			if (!getTransport(false).isConnected()) {											
				// A transport just created by getTransport is not connected, so the first send on
				// a thread also passes through here.
				log.info("[" + providerProps.gatewayName + "] re-connecting mail transport");
				retryingConnect(providerProps.username, providerProps.password);
			}

			try {	
				getTransport(false).sendMessage(msg, msg.getAllRecipients());
				if ( log.isInfoEnabled() ) {
					final StringBuilder sb = new StringBuilder();
					final Address[] recipients = msg.getAllRecipients();
					if ( recipients != null ) {
						for (Address a : recipients) {
							if ( sb.length() > 0 ) {
								sb.append(',');
							}
							sb.append(a.toString());
						}
					} else {
						sb.append("<null>");
					}
			        log.info("[" + providerProps.gatewayName + "] Email sent to:" + sb.toString() );
				}
				
				// Stop after sending without an exception
				break;
			} catch (MessagingException e) {
				// Bad-address failures and message-too-large failures are thrown at once without
				// another attempt.
				if ( e.getCause() instanceof SMTPAddressFailedException ) {
					log.error("[" + providerProps.gatewayName + "] Bad email address", e);
					throw e;
				} else if ( MailSystem.isEmailMessageTooLargeException(e) ) {
					throw e;	// An e-mail message too large issue is a special non-retry case
				} else {
					if ( retryOk ) {
						log.info("[" + providerProps.gatewayName + "] Forcing a rebuild of the transport since send itself failed" );
						// The rebuilt transport is unconnected, so the next iteration's
						// isConnected check reconnects it.
						getTransport(true);
						log.warn("[" + providerProps.gatewayName + "] Email send failed, retrying", e);
					} else {
						// No retries left and still have a failure
						log.error("[" + providerProps.gatewayName + "] Email re-connect and re-send failed", e);
						throw e;
					}
				}
			}
		}
	}
	
	/**
	 * Valid only on a TransportThread. With forceRebuild, the old transport is closed and dropped.
	 * A new transport is then taken from the session for "smtp", given the gateway's listener if
	 * one exists, stored on the thread and added to the shared list.
	 */
	private Transport getTransport(final boolean forceRebuild) throws MessagingException {
		final TransportThread tThread = (TransportThread)Thread.currentThread();
		
		Transport transport = tThread.mailTransport;
		if ( forceRebuild && transport != null ) {
			closeTransport(transport);
			transport = null;
		}
		
		if ( transport == null ) {
			log.info("[" + providerProps.gatewayName + "] Creating new thread-local mail Transport");
			transport = session.getTransport("smtp");
			
			final TransportListener listener = TransportListenerFactory.get(providerProps.gatewayName);
			if ( listener != null ) {
				transport.addTransportListener(listener);
			}
			
			tThread.mailTransport = transport;
			mailTransports.add(transport);
		}
	
		return tThread.mailTransport;
		
	}
	
	/**
	 * The transport is removed from the shared list in finally, so it leaves the list even when
	 * close fails. A close failure is logged and not rethrown.
	 */
	private void closeTransport(final Transport transport)  {
		try {
			final TransportListener listener = TransportListenerFactory.get(providerProps.gatewayName);
			if ( listener != null ) {
				transport.removeTransportListener(listener);
			}
			
			transport.close();
		} catch (MessagingException e) {
			log.warn("[" + providerProps.gatewayName + "] Problem closing transport, ignored", e);
		} finally {
			mailTransports.remove(transport);
		}
	}

	
	
	/**
	 * Makes up to mailConnectRetryMaxTimes + 1 attempts. When user and password are both null it
	 * calls connect() with no arguments; otherwise it passes both, even if only one is null.
	 */
	private void retryingConnect(final String user, final String password) throws MessagingException {
		for (int i = 0; i <= providerProps.mailConnectRetryMaxTimes; i++) {
			try {
				final boolean forceTransportRebuild = providerProps.mailConnectRetryRebuildTransport && i > 0 ;
				if ( forceTransportRebuild ) {
					log.info("[" + providerProps.gatewayName + "] Forcing a rebuild of the Transport to try for reconnect");
				}
				if (user == null && password == null) {
					getTransport(forceTransportRebuild).connect();
				} else {
					getTransport(forceTransportRebuild).connect(user, password);
				}
				log.info("[" + providerProps.gatewayName + "] Got connection to mail server on attempt:" + (i + 1));
				break;
			} catch (MessagingException e) {
				// With max 2, a failure at i = 0 leaves 2 retries and sleeps, while a failure at i
				// = 2 leaves 0 and throws.
				final int remainingRetries = providerProps.mailConnectRetryMaxTimes - i;

				if ( remainingRetries > 0 ) {
					log.warn("[" + providerProps.gatewayName + "] Failed to connect to mail gateway.  Will try this many more times:" + remainingRetries, e);
					
					// Example: min 5000, max 20000 and a random value of 0.5 give 5000 + 7500 =
					// 12500 ms.
					final long rndSleep = providerProps.mailConnectRetryMinWaitMillis + (long)(Math.random() * (providerProps.mailConnectRetryMaxWaitMillis - providerProps.mailConnectRetryMinWaitMillis) );
					
					log.info("[" + providerProps.gatewayName + "] sleeping before mail reconnect: millis:" + rndSleep );
					try {
						Thread.sleep(rndSleep);
					} catch (InterruptedException interrupted) {
						log.info("[" + providerProps.gatewayName + "] sleep interrupted", interrupted);
					}
				} else {
					throw new MessagingException("[" + providerProps.gatewayName + "] Giving up trying to reconnect mail service", e);
				}
			}
		}
	}


	/**
	 * Threads are named with a counter starting at 1 and marked daemon, so they do not keep the
	 * JVM running.
	 */
	private static class TransportThreadFactory implements ThreadFactory {

		private final AtomicInteger instanceCount = new AtomicInteger();
		
		@Override
		public Thread newThread(final Runnable r) {
			final Thread t = new TransportThread(r);
			t.setName("Lanrarix-Mail-Transport-" + instanceCount.incrementAndGet());
			t.setDaemon(true);
			return t;		}
		
	}

	private static class TransportThread extends Thread {
		
		/**
		 * Read and written only through getTransport on this thread. It is null until the first
		 * send or connect runs here.
		 */
		private Transport mailTransport;

		public TransportThread(final Runnable target) {
			super(target);
		}
	}

}
