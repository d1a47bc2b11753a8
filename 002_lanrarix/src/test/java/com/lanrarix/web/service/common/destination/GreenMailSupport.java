package com.lanrarix.web.service.common.destination;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Test access to GreenMail standalone on 127.0.0.1 (SMTP 3025, IMAP 3143, authentication off). When
 * nothing listens on 3025, GreenMail is started from the local Maven repository (fetched with
 * mvn dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15).
 */
public final class GreenMailSupport {
	public static final int SMTP_PORT = 3025;
	static final int IMAP_PORT = 3143;
	/**
	 * The mail settings pointing MailSystem at GreenMail, as in services.properties. MailSystem reads
	 * them at its first mail in the JVM.
	 */
	public static final String[][] MAIL_SETTINGS = {
			{ "mail.enabled", "true" }, { "mail.host", "127.0.0.1" }, { "mail.port", String.valueOf(SMTP_PORT) },
			{ "mail.auth", "false" }, { "mail.starttls", "false" } };
	private static Process started;

	public static synchronized void ensureRunning() throws Exception {
		if (listening(SMTP_PORT)) {
			return;
		}
		File jar = new File(System.getProperty("user.home"),
				".m2/repository/com/icegreen/greenmail-standalone/1.6.15/greenmail-standalone-1.6.15.jar");
		if (!jar.isFile()) {
			throw new IllegalStateException("GreenMail is not running on 127.0.0.1:" + SMTP_PORT + " and " + jar
					+ " is missing: mvn dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15");
		}
		started = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dgreenmail.setup.test.smtp", "-Dgreenmail.setup.test.imap", "-Dgreenmail.hostname=127.0.0.1",
				"-Dgreenmail.api.port=18025", "-Dgreenmail.auth.disabled", "-jar", jar.getPath())
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "greenmail-test.log"))
				.start();
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		for (int i = 0; i < 100 && !(listening(SMTP_PORT) && listening(IMAP_PORT)); i++) {
			Thread.sleep(200);
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The messages in the inbox of the address, read over IMAP; the folder stays open until the
	 * store is closed.
	 */
	public static Message[] inbox(Store store) throws Exception {
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		return inbox.getMessages();
	}

	/**
	 * As inbox, waiting up to 5 s for a first message.
	 */
	public static Message[] awaitInbox(Store store) throws Exception {
		Message[] messages = inbox(store);
		for (int i = 0; i < 25 && messages.length == 0; i++) {
			Thread.sleep(200);
			store.close();
			store.connect();
			messages = inbox(store);
		}
		return messages;
	}

	public static Store openStore(String address) throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", IMAP_PORT, address, address);
		return store;
	}
}
