package com.lanrarix.service.account.error;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.data.TestDatabase;
import com.lanrarix.web.service.common.ServerContext;
import com.lanrarix.web.service.common.WebServerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AccountEnvironmentErrorManager against the MariaDB of .ci/services.sh: after init(period) a
 * recorded error is flushed to account_env_error by the timer. Errors are recorded in cloud mode
 * only, so no server context is set while the test runs.
 */
class AccountEnvironmentErrorManagerTest {

    private static final long ENV_ID = 990003;
    private static ServerContext otherContext;
    private static boolean startedBefore;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.init();
        otherContext = WebServerContext.getInstance();
        WebServerContext.setContext(null);
        // if the web application of another test started it, it is restarted here with a short
        // period and left running afterwards
        startedBefore = AccountEnvironmentErrorManager.isInitialised();
        AccountEnvironmentErrorManager.shutdown();
        AccountEnvironmentErrorManager.init(200);
    }

    @AfterAll
    static void stop() throws SQLException {
        if (!startedBefore) {
            AccountEnvironmentErrorManager.shutdown();
        }
        WebServerContext.setContext(otherContext);
        TestDatabase.execute("delete from account_env_error where account_env_id = ?", ENV_ID);
    }

    @Test
    void recordedErrorIsFlushedWithMessageAndApplicationArea() throws Exception {
        AccountEnvironment env = new AccountEnvironment(ENV_ID, 1, "env-" + ENV_ID, "Error test", null, false, null,
                null, false, false, null, null, -1, false, null, null, null, 0);
        String longMessage = "Template not found: " + "x".repeat(480) + ".docx";
        AccountEnvironmentError error = new AccountEnvironmentError(env, 0, "Template not found: missing.docx",
                longMessage, true, UUID.randomUUID().toString(), null,
                AccountEnvironmentError.ApplicationArea.RENDER, null, null, null);
        AccountEnvironmentErrorManager.recordError(error);

        String sql = "select error_message, error_message_long, application_area, is_client_error, error_time"
                + " from account_env_error where account_env_id = ? and unique_id = ?";
        long end = System.currentTimeMillis() + 10000;
        try (Connection conn = TestDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, ENV_ID);
            ps.setString(2, error.getUniqueId());
            while (true) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        assertEquals("Template not found: missing.docx", rs.getString(1));
                        // cut to the column's 500 characters, the end marked with "..."
                        assertEquals(longMessage.substring(0, 497) + "...", rs.getString(2));
                        assertEquals("RENDER", rs.getString(3));
                        assertEquals(1, rs.getInt(4));
                        assertTrue(rs.getLong(5) > 0, "error time set when recorded");
                        return;
                    }
                }
                assertTrue(System.currentTimeMillis() < end, "no account_env_error row after 10 s");
                Thread.sleep(100);
            }
        }
    }
}
