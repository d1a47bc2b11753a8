package com.lanrarix.service.account.error;

import com.lanrarix.aws.s3.CloudStandIns;
import com.lanrarix.service.data.TestDatabase;
import com.lanrarix.web.WebTestSupport;
import com.lanrarix.web.service.init.ServerProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A failed render through the web application in cloud mode (the cloud stand-ins of
 * CloudStandIns), where the service records errors: AccountEnvironmentErrorManager, started by the
 * start-up listener and restarted here with a short period, flushes the error to account_env_error.
 */
class AccountEnvironmentErrorManagerTest {

    /**
     * One number serves as the id of the account, the environment and the key's environment, so
     * the cleanup by account_env_id removes only what this class wrote; other tests use ids such
     * as 8601 and 8602.
     */
    private static final long ENV = 8603;
    /**
     * The key row inserted in setup links this access key to environment ENV, so the failed render
     * is recorded under ENV.
     */
    private static final String KEY = "errorTestKey";

    @BeforeAll
    static void start() throws Exception {
        WebTestSupport.startWithEngine();
        // The shared CloudStandIns.SETTINGS array is copied into one with two free slots, so the
        // two extra settings are appended without changing it.
        String[][] settings = Arrays.copyOf(CloudStandIns.SETTINGS, CloudStandIns.SETTINGS.length + 2);
        settings[settings.length - 2] = new String[] {"service.cloud", "true"};
        settings[settings.length - 1] = new String[] {"services.rest.allowNonSecure", "true"};
        CloudStandIns.use(settings);
        ServerProperties.init("S3RVER", "S3RVER");
        TestDatabase.init();
        long now = System.currentTimeMillis();
        // INSERT IGNORE makes setup repeatable: rows left by an earlier run keep their values, and
        // a duplicate key does not stop the test.
        TestDatabase.execute("INSERT IGNORE INTO account (id, name, vendor_product_id, created, id_public)"
                + " VALUES (?, ?, 1, ?, ?)", ENV, "Error account", now, "error-account");
        TestDatabase.execute("INSERT IGNORE INTO account_environment (id, account_id, id_public, name, created,"
                + " vendor_product_id) VALUES (?, ?, ?, ?, ?, 1)", ENV, ENV, "error-env", "Error environment", now);
        TestDatabase.execute("INSERT IGNORE INTO account_environment_access_key (account_env_id, access_key, name,"
                + " created) VALUES (?, ?, ?, ?)", ENV, KEY, "Error key", now);
        // Old rows are deleted so that the poll below can only find a row from this run's render.
        TestDatabase.execute("delete from account_env_error where account_env_id = ?", ENV);
        // if the web application started it with the period of the settings, it is restarted here
        // with a short period and left running afterwards
        AccountEnvironmentErrorManager.shutdown();
        AccountEnvironmentErrorManager.init(200);
    }

    @AfterAll
    static void stop() throws Exception {
        // Only the error rows go; the account, environment and key rows stay, and the INSERT
        // IGNOREs of the next run reuse them.
        TestDatabase.execute("delete from account_env_error where account_env_id = ?", ENV);
        ServerProperties.shutdown();
        CloudStandIns.restore();
    }

    @Test
    void failedRenderLeavesAnErrorRowWithMessageAndApplicationArea() throws Exception {
        // No template named missing.odt is uploaded for this environment, so the render is
        // answered with 400, and that failure is what gets recorded.
        assertEquals(400, WebTestSupport.postForm("/render", Map.of("accessKey", KEY, "templateName", "missing.odt",
                "outputName", "out.pdf", "data", "{}")).statusCode());

        String sql = "select error_message, application_area, is_client_error, error_time"
                + " from account_env_error where account_env_id = ?";
        // The deadline gives the manager's timer, restarted with a 200 ms period, many chances to
        // flush before the wait gives up.
        long end = System.currentTimeMillis() + 10000;
        try (Connection conn = TestDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, ENV);
            while (true) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The message is passed as the assertion text, so a failure shows what was
                        // actually stored.
                        assertTrue(rs.getString(1).startsWith("Template not found:[")
                                && rs.getString(1).contains("missing.odt"), rs.getString(1));
                        assertEquals("RENDER", rs.getString(2));
                        // A value of 1 marks the error as a client error, in line with the 400
                        // answer.
                        assertEquals(1, rs.getInt(3));
                        assertTrue(rs.getLong(4) > 0, "error time set when recorded");
                        return;
                    }
                }
                // This check runs only after an empty query, so the failure names the timeout
                // rather than a wrong value.
                assertTrue(System.currentTimeMillis() < end, "no account_env_error row after 10 s");
                Thread.sleep(100);
            }
        }
    }
}
