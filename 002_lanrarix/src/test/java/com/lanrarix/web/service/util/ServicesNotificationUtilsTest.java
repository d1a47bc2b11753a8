/*
 * Sends an internal notification using GreenMailSupport's mail settings plus a recipient list
 * stored under the LIST setting, then reads the GreenMail inboxes. Each listed address must get
 * one message with a bracketed subject prefix, and an empty list must deliver nothing, not even to
 * the fallback address.
 */
package com.lanrarix.web.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.web.service.common.destination.GreenMailSupport;
import com.lanrarix.web.service.init.ServiceProperties;

import java.util.Arrays;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Store;

import org.junit.jupiter.api.Test;

/**
 * Internal notifications (e.g. of a data capture) mailed through MailSystem to GreenMail.
 */
class ServicesNotificationUtilsTest {

	private static final String LIST = "render.dataCapture.notifyAdminEmail";

	private static void settings(String recipients) throws Exception {
		GreenMailSupport.ensureRunning();
		// Copies the shared mail settings with one spare slot for the recipient list; shutdown
		// comes before initOffline so the new list replaces the previous test's properties.
		String[][] settings = Arrays.copyOf(GreenMailSupport.MAIL_SETTINGS, GreenMailSupport.MAIL_SETTINGS.length + 1);
		settings[settings.length - 1] = new String[] { LIST, recipients };
		ServiceProperties.shutdown();
		ServiceProperties.initOffline(settings);
	}

	private static String address(String name) {
		// A random eight-character suffix keeps each mailbox unique, since the GreenMail server
		// stays running across tests and may still hold earlier messages.
		return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@lanrarix.test";
	}

	@Test
	void notificationReachesEveryConfiguredAddress() throws Exception {
		String a = address("admin");
		String b = address("tech");
		settings(a + "," + b);

		ServicesNotificationUtils.sendInternalNotification(LIST, "fallback@lanrarix.test", "Data capture",
				"captured", null);

		for (String to : new String[] { a, b }) {
			Store store = GreenMailSupport.openStore(to);
			try {
				Message[] messages = GreenMailSupport.awaitInbox(store);
				assertEquals(1, messages.length);
				// Expects the subject to start with bracketed text holding a parenthesized part,
				// e.g. "[x (y)] Data capture".
				assertTrue(messages[0].getSubject().matches("\\[.* \\(.*\\)\\] Data capture"), messages[0].getSubject());
			} finally {
				store.close();
			}
		}
	}

	@Test
	void emptyListSendsNothing() throws Exception {
		String fallback = address("fallback");
		settings("");

		ServicesNotificationUtils.sendInternalNotification(LIST, fallback, "Data capture", "captured", null);

		Store store = GreenMailSupport.openStore(fallback);
		try {
			// No message can be awaited, so the test waits a fixed half second before checking
			// that the inbox is still empty.
			Thread.sleep(500);
			assertEquals(0, GreenMailSupport.inbox(store).length);
		} finally {
			store.close();
		}
	}
}
