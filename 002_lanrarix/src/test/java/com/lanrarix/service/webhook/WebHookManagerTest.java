/*
 * Writes one web hook row for a test environment into the service database and checks what
 * WebHookManager.getByName builds from it. The headers, params and response params all come from
 * the JSON in the params column. The environment object is built locally, and only its id has to
 * match the row.
 */
package com.lanrarix.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.webhook.defn.ImmutableWebHook.WebHookMethod;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;
import com.lanrarix.web.WebTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WebHookManager reading definitions from the service database (MariaDB of .ci/services.sh), as
 * initialised by the web application's start (WebTestSupport).
 */
class WebHookManagerTest {

	/**
	 * This id is used only by this class, so deleting by it removes nothing that other tests rely
	 * on.
	 */
	private static final long ENV_ID = 9101L;
	private static final AccountEnvironment ENV = new AccountEnvironment(ENV_ID, 0, "wh-env", null, null, false,
			null, null, false, false, null, null, 0, false, null, null, null, 0);

	@BeforeAll
	static void setUp() throws Exception {
		WebTestSupport.start();
		try (Connection c = WebTestSupport.db()) {
			// Deleting before the insert leaves exactly one "notify" row for the environment,
			// however many times the test runs.
			update(c, "delete from account_env_web_hook where account_env_id = ?", ENV_ID);
			// The URL on port 1 is never called here; it is only read back. The params column
			// nests headers, params, responseHeaders and responseParams as lists of name and
			// value.
			update(c, "insert into account_env_web_hook (account_env_id, name, url, http_method, content_type,"
					+ " http_auth_user, http_auth_pw, created, last_updated, disabled, params)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					ENV_ID, "notify", "http://127.0.0.1:1/in", "PUT", "application/x-www-form-urlencoded", "u", "p",
					100L, 200L, 0,
					"{\"headers\":[{\"name\":\"X-Env\",\"value\":\"e1\"}],\"params\":[{\"name\":\"doc\",\"value\":\"<<DOCUMENT_URL>>\"}],"
							+ "\"responseHeaders\":[],\"responseParams\":[{\"name\":\"ref\",\"value\":\"<<ref>>\"}]}");
		}
	}

	/**
	 * Values are bound in order to the placeholders, starting from 1.
	 */
	private static void update(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void definitionWithHeadersAndParamsIsReadFromTheDatabase() throws Exception {
		// A fresh manager reads from the database that WebTestSupport.start set up.
		ImmutableWebHookDefinition wh = new WebHookManager().getByName(ENV, "notify");

		assertEquals(Long.valueOf(ENV_ID), wh.getAccountEnvironmentId());
		assertEquals("http://127.0.0.1:1/in", wh.getUrl());
		assertEquals(WebHookMethod.PUT, wh.getHttpMethod());
		assertEquals("application/x-www-form-urlencoded", wh.getContentType());
		assertEquals("u", wh.getHttpAuthUser());
		assertEquals("X-Env", wh.getHeaders().get(0).getName());
		assertEquals("<<DOCUMENT_URL>>", wh.getParams().get(0).getValue());
		assertEquals("<<ref>>", wh.getResponseParams().get(0).getValue());
	}

	@Test
	void unknownNameGivesNull() throws Exception {
		// An unknown name gives null rather than an exception.
		assertNull(new WebHookManager().getByName(ENV, "missing"));
	}
}
