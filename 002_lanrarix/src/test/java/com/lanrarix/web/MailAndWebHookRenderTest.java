/*
 * Checks end to end that a render request with a mailto: or webhook: storeTo delivers through the
 * running web application. setUp starts GreenMail and the web application with its engine, and
 * swaps in the mail settings plus services.rest.allowNonSecure. It waits for /status, stores a
 * one-paragraph ODT template, and starts a local HTTP receiver before inserting the account,
 * environment, access key and webhook rows. The webhook row needs the receiver's port. Each test
 * posts a form through render() and inspects the GreenMail inboxes, the shared received list or
 * the error answer.
 */
package com.lanrarix.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.web.service.common.destination.GreenMailSupport;
import com.lanrarix.web.service.init.ServiceProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Store;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders with storeTo mailto: and webhook: through the web application (WebTestSupport), with
 * GreenMail and a JDK HttpServer receiver on 127.0.0.1.
 */
class MailAndWebHookRenderTest {

	/**
	 * One id serves the account, the environment and the access key, and is the account_env_id of
	 * the hook; INSERT IGNORE keeps those rows as they are when the database already has them from
	 * an earlier run.
	 */
	private static final long ENV = 7101;
	private static final String KEY = "mailHookTestKey";
	private static final String TEMPLATE = "mailhook.odt";

	@TempDir
	static Path dir;
	private static HttpServer receiver;
	/**
	 * The receiver's handler adds entries on the HttpServer's threads while the test thread clears
	 * and reads them, so a copy-on-write list is used.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void setUp() throws Exception {
		GreenMailSupport.ensureRunning();
		WebTestSupport.startWithEngine();
		// The mail settings are copied with one spare slot for the allowNonSecure entry; the hook
		// URL inserted below is plain http.
		String[][] settings = Arrays.copyOf(GreenMailSupport.MAIL_SETTINGS, GreenMailSupport.MAIL_SETTINGS.length + 1);
		settings[settings.length - 1] = new String[] { "services.rest.allowNonSecure", "true" };
		// The properties loaded at start-up are shut down first and then initialised again from
		// these settings.
		ServiceProperties.shutdown();
		ServiceProperties.initOffline(settings);
		// LibreOffice takes a moment to come online
		for (int i = 0; i < 120 && WebTestSupport.get("/status").statusCode() != 200; i++) {
			Thread.sleep(1000);
		}
		StoreHelper.storeTemplate(TEMPLATE, odt(dir.resolve(TEMPLATE).toFile()), TemplateStoreFactory.getStore());

		// Port 0 lets the system pick a free port, read back later through getAddress().getPort()
		// for the hook URL, so the receiver must exist before the database rows are written.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/e2e", exchange -> {
			// Each call is logged as method, a space and the UTF-8 body, e.g. "POST {...}", which
			// is the shape the webhook test matches.
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			// The ref value E2E-1 is what the hook's responseParams read through <<ref>> into
			// receiverRef.
			byte[] body = "{\"ref\":\"E2E-1\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The exact length is sent before the body is written, so the client reads a
			// fixed-length answer.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		receiver.start();

		try (Connection c = WebTestSupport.db()) {
			long now = System.currentTimeMillis();
			update(c, "INSERT IGNORE INTO account (id, name, vendor_product_id, created, id_public)"
					+ " VALUES (?, ?, 1, ?, ?)", ENV, "Mail and webhook account", now, "mailhook-account");
			update(c, "INSERT IGNORE INTO account_environment (id, account_id, id_public, name, created,"
					+ " vendor_product_id) VALUES (?, ?, ?, ?, ?, 1)", ENV, ENV, "mailhook-env", "Mail and webhook", now);
			update(c, "INSERT IGNORE INTO account_environment_access_key (id, account_env_id, access_key, name,"
					+ " created) VALUES (?, ?, ?, ?, ?)", ENV, ENV, KEY, "Mail and webhook key", now);
			// Deleting before inserting leaves exactly one e2eHook row whose URL carries this
			// run's receiver port.
			update(c, "delete from account_env_web_hook where account_env_id = ? and name = ?", ENV, "e2eHook");
			// params is the request body with placeholders for the document MD5 and the data's
			// name field, and responseParams names receiverRef from the receiver's answer.
			update(c, "insert into account_env_web_hook (account_env_id, name, url, http_method, content_type,"
					+ " created, last_updated, params) values (?, ?, ?, 'POST', 'application/json', 0, 0, ?)", ENV,
					"e2eHook", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/e2e",
					"{\"params\":[{\"name\":null,\"value\":\"{\\\"md5\\\":\\\"<<DOCUMENT_MD5>>\\\","
							+ "\\\"name\\\":\\\"<<d:name>>\\\"}\"}],"
							+ "\"responseParams\":[{\"name\":\"receiverRef\",\"value\":\"<<ref>>\"}]}");
		}
	}

	@AfterAll
	static void tearDown() {
		// receiver is still null if setUp failed before creating it.
		if (receiver != null) {
			receiver.stop(0);
		}
	}

	/**
	 * Binds the values in order to the 1-based placeholders, then runs the statement once.
	 */
	private static void update(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/** A one-paragraph ODF text document. */
	private static File odt(File f) throws Exception {
		// The mimetype entry comes first and uncompressed; a STORED entry needs its size and CRC
		// set before putNextEntry, or ZipOutputStream throws.
		byte[] mime = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			ZipEntry m = new ZipEntry("mimetype");
			m.setMethod(ZipEntry.STORED);
			m.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			m.setCrc(crc.getValue());
			z.putNextEntry(m);
			z.write(mime);
			// The manifest declares the package media type and content.xml, the one content part.
			z.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
					+ " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
					+ "</manifest:manifest>").getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("content.xml"));
			z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content"
					+ " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
					+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
					+ "<office:body><office:text><text:p>Mail and webhook render</text:p></office:text></office:body>"
					+ "</office:document-content>").getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * extra holds name/value pairs and so must have an even length; a pair overrides a default of
	 * the same name, e.g. "data" in the webhook test replaces "{}".
	 */
	private static HttpResponse<String> render(String storeTo, String... extra) throws Exception {
		Map<String, String> form = new HashMap<String, String>(Map.of("accessKey", KEY, "templateName",
				TEMPLATE, "outputName", "out.pdf", "data", "{}", "storeTo", storeTo));
		for (int i = 0; i < extra.length; i += 2) {
			form.put(extra[i], extra[i + 1]);
		}
		return WebTestSupport.postForm("/render", form);
	}

	private static String address(String name) {
		return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@lanrarix.test";
	}

	@Test
	void mailtoSendsOneMailToBothAddressesWithTheDocumentAttached() throws Exception {
		String a = address("a");
		String b = address("b");

		// One storeTo lists both addresses separated by a comma, followed by the format after the
		// last colon.
		HttpResponse<String> answer = render("mailto:" + a + "," + b + ":pdf", "mailSubject", "Your report",
				"mailBodyText", "See attached", "mailBodyHtml", "<p>See attached</p>");

		assertEquals(200, answer.statusCode(), answer.body());
		// Both inboxes must hold the same single message with two recipients.
		for (String to : new String[] { a, b }) {
			Store store = GreenMailSupport.openStore(to);
			try {
				Message[] messages = GreenMailSupport.awaitInbox(store);
				assertEquals(1, messages.length);
				// The subject only has to begin with the requested text.
				assertTrue(messages[0].getSubject().startsWith("Your report"), messages[0].getSubject());
				assertEquals(2, messages[0].getAllRecipients().length);
				// Part 0 carries the text and HTML alternatives, and part 1 the attachment named
				// with .pdf.
				Multipart mixed = (Multipart) messages[0].getContent();
				assertTrue(mixed.getBodyPart(0).isMimeType("multipart/alternative"));
				assertTrue(mixed.getBodyPart(1).getFileName().endsWith(".pdf"), mixed.getBodyPart(1).getFileName());
			} finally {
				store.close();
			}
		}
	}

	@Test
	void badAddressGetsTheErrorAnswer() throws Exception {
		// The address has no @ or domain.
		HttpResponse<String> answer = render("mailto:not-an-address");

		assertEquals(400, answer.statusCode(), answer.body());
		assertTrue(answer.body().contains("bad email address"), answer.body());
	}

	@Test
	void webhookCallsTheReceiverAndFeedsItsAnswerBack() throws Exception {
		// Clears calls left from setUp or another test so the size check counts only this render.
		received.clear();

		// streamResultInResponse makes the render answer carry the result, where the receiver's
		// ref shows up.
		HttpResponse<String> answer = render("webhook:e2eHook", "streamResultInResponse", "true",
				"data", "{\"name\":\"Hook\"}");

		assertEquals(200, answer.statusCode(), answer.body());
		assertEquals(1, received.size());
		// The body must hold a 32-digit hex MD5 and the name Hook taken from the data.
		assertTrue(received.get(0).matches("POST \\{\"md5\":\"[0-9a-fA-F]{32}\",\"name\":\"Hook\"\\}"), received.get(0));
		// Spaces are removed so that JSON formatting does not matter, and (?s) lets the pattern
		// span line breaks.
		assertTrue(answer.body().replace(" ", "").matches("(?s).*\"receiverRef\".*\"E2E-1\".*"), answer.body());
	}

	@Test
	void unknownWebhookGetsTheErrorAnswer() throws Exception {
		// No hook of this name exists for the environment.
		HttpResponse<String> answer = render("webhook:noSuchHook");

		assertEquals(400, answer.statusCode(), answer.body());
		assertTrue(answer.body().contains("Web hook not found"), answer.body());
	}
}
