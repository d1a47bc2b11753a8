/*
 * Sends mail with MailSystem to GreenMail and reads it back over IMAP, checking recipients,
 * headers, MIME structure and the attachment, and that an oversized message is refused before
 * anything is delivered. setUp makes sure GreenMail runs and loads the mail settings before any
 * test sends, since MailSystem reads them at its first mail in the JVM. Each test mails fresh
 * addresses and opens one IMAP store per recipient, closing it in a finally block.
 */
package com.lanrarix.web.service.common.destination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MailSystem sending through GreenMail on 127.0.0.1:3025.
 */
class MailSystemTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		GreenMailSupport.ensureRunning();
		ServiceProperties.shutdown();
		ServiceProperties.initOffline(GreenMailSupport.MAIL_SETTINGS);
	}

	/**
	 * The random 8-character suffix gives each call an inbox of its own, so mail left in a
	 * GreenMail that kept running from an earlier run (ensureRunning reuses a listening one) is
	 * not counted by the exact-count checks.
	 */
	private static String address(String name) {
		return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@lanrarix.test";
	}

	@Test
	void sendFilesMailsBothRecipientsOnceWithAttachmentAndTag() throws Exception {
		String a = address("a");
		String b = address("b");
		File doc = dir.resolve("render.tmp").toFile();
		Files.write(doc.toPath(), "document-bytes".getBytes(StandardCharsets.UTF_8));

		// Both addresses go in one comma-separated string; each is expected to get exactly one
		// copy that names two recipients, with the attachment named invoice.pdf from the NamedFile
		// rather than render.tmp from the file on disk.
		MailSystem.sendFiles(new NamedFile[] { new NamedFile(doc, "invoice.pdf") }, new String[] { a + "," + b },
				"Invoice [r1]", "plain body", "<p>html body</p>", "sender@lanrarix.test", new AccountEnvironment(4242L,
						0, "pub", null, null, false, null, null, false, false, null, null, 0, false, null, null, null, 0));

		for (String to : new String[] { a, b }) {
			Store store = GreenMailSupport.openStore(to);
			try {
				Message[] messages = GreenMailSupport.awaitInbox(store);
				assertEquals(1, messages.length);
				Message m = messages[0];
				assertEquals("Invoice [r1]", m.getSubject());
				assertEquals("sender@lanrarix.test", ((InternetAddress) m.getFrom()[0]).getAddress());
				assertEquals(2, m.getAllRecipients().length);
				// The tag header is expected to carry the environment id 4242 given in the
				// AccountEnvironment, read back with unwrapIDFromTag.
				assertEquals(4242L, MailSystem.unwrapIDFromTag(m.getHeader("X-DWS-Tag-1")[0]));
				Multipart mixed = (Multipart) m.getContent();
				// Expected layout: a multipart/mixed message whose first part is the
				// multipart/alternative body and whose second part is the attachment.
				assertTrue(mixed.getBodyPart(0).isMimeType("multipart/alternative"));
				Part attachment = mixed.getBodyPart(1);
				assertEquals("invoice.pdf", attachment.getFileName());
				assertEquals("document-bytes", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				store.close();
			}
		}
	}

	@Test
	void sendMessageWithHtmlOnlyMailsASinglePartBody() throws Exception {
		String to = address("n");
		// With a null plain body and only HTML, the message itself is expected to be text/html
		// rather than multipart.
		MailSystem.sendMessage(new String[] { to }, "Notice", null, "<b>captured</b>", AccountEnvironment.DUMMY_ACCOUNT_ENV);

		Store store = GreenMailSupport.openStore(to);
		try {
			Message m = GreenMailSupport.awaitInbox(store)[0];
			assertTrue(m.isMimeType("text/html"));
			assertEquals("<b>captured</b>", m.getContent());
		} finally {
			store.close();
		}
	}

	@Test
	void messageOverSizeLimitIsRefusedAndNotSent() throws Exception {
		String to = address("big");
		File big = dir.resolve("big.tmp").toFile();
		// setLength grows the file to 22,020,096 bytes (21 × 1024 × 1024) without writing them.
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// over the default limit of 20 Mb (mail.maxsize)
			f.setLength(21L * 1024 * 1024);
		}

		MessageTooLargeException e = assertThrows(MessageTooLargeException.class, () -> MailSystem.sendFiles(
				new NamedFile[] { new NamedFile(big, "big.pdf") }, new String[] { to }, "Big", "text", null, null,
				AccountEnvironment.DUMMY_ACCOUNT_ENV));
		assertTrue(MailSystem.isEmailMessageTooLargeException(e));

		Store store = GreenMailSupport.openStore(to);
		try {
			// The inbox is read once, without awaitInbox, because the refusal means nothing should
			// arrive.
			assertEquals(0, GreenMailSupport.inbox(store).length);
		} finally {
			store.close();
		}
	}
}
