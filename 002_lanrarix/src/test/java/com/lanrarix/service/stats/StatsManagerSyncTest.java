package com.lanrarix.service.stats;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.AccountManagementBean;
import com.lanrarix.service.data.TestDatabase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * StatsManager against the MariaDB of .ci/services.sh: after init(period) its timer writes the
 * in-memory counts to account_env_stats (month) and account_env_stats_daily (day), each later sync
 * adds the new counts, and counts another server wrote are read back.
 */
class StatsManagerSyncTest {

    private static final long ENV_ID = 990001;
    private static final long OTHER_SERVER_ENV_ID = 990002;

    private static boolean startedBefore;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.init();
        clearRows();
        // if the web application of another test started it, it is restarted here with a short
        // period and left running afterwards
        startedBefore = StatsManager.isInitialised();
        StatsManager.shutdown();
        StatsManager.init(200);
    }

    @AfterAll
    static void stop() throws SQLException {
        if (!startedBefore) {
            StatsManager.shutdown();
        }
        clearRows();
    }

    private static void clearRows() throws SQLException {
        for (String table : new String[] {"account_env_stats", "account_env_stats_daily"}) {
            TestDatabase.execute("delete from " + table + " where account_env_id in (?, ?)", ENV_ID, OTHER_SERVER_ENV_ID);
        }
    }

    private static AccountEnvironment env(long id) {
        return new AccountEnvironment(id, 1, "env-" + id, "Stats test", null, false, null, null, false, false,
                null, null, -1, false, null, null, null, 0);
    }

    /** The stored value of a stat this month (day 0) or today, or -1 when there is no row. */
    private static long stored(long envId, Stat stat, boolean daily) throws SQLException {
        int[] now = StatsManager.getNowYearMonthDay();
        String sql = daily
                ? "select value from account_env_stats_daily where account_env_id = ? and stat = ? and year = ? and month = ? and day = ?"
                : "select value from account_env_stats where account_env_id = ? and stat = ? and year = ? and month = ?";
        try (Connection conn = TestDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, envId);
            ps.setString(2, stat.name());
            ps.setInt(3, now[0]);
            ps.setInt(4, now[1]);
            if (daily) {
                ps.setInt(5, now[2]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** Waits up to 10 s for the timer's sync to store the value in both tables. */
    private static void awaitStored(long envId, Stat stat, long expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((stored(envId, stat, false) != expected || stored(envId, stat, true) != expected)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(expected, stored(envId, stat, false), stat.name() + " month");
        assertEquals(expected, stored(envId, stat, true), stat.name() + " day");
    }

    @Test
    void syncWritesRenderAndConversionCountsAndTheNextSyncAddsToThem() throws Exception {
        AccountEnvironment env = env(ENV_ID);
        // a render of 3 pages with a 1000-byte payload, and a conversion of 2 pages
        new AccountManagementBean().recordBillableStats(env, 3, 1);
        StatsManager.setValueAddDelta(env, Stat.RENDER_DATA_SIZE_BYTES_TOT, 1000);
        StatsManager.setValueAddDelta(env, Stat.CONVERT_DOCUMENT_COUNT, 1);
        StatsManager.setValueAddDelta(env, Stat.CONVERT_PAGES_COUNT, 2);
        awaitStored(ENV_ID, Stat.COUNT_PAGES, 3);
        awaitStored(ENV_ID, Stat.COUNT_DOCUMENTS, 1);
        awaitStored(ENV_ID, Stat.RENDER_DATA_SIZE_BYTES_TOT, 1000);
        awaitStored(ENV_ID, Stat.CONVERT_DOCUMENT_COUNT, 1);
        awaitStored(ENV_ID, Stat.CONVERT_PAGES_COUNT, 2);

        new AccountManagementBean().recordBillableStats(env, 2, 1);
        StatsManager.setValueAddDelta(env, Stat.RENDER_DATA_SIZE_BYTES_TOT, 500);
        awaitStored(ENV_ID, Stat.COUNT_PAGES, 5);
        awaitStored(ENV_ID, Stat.COUNT_DOCUMENTS, 2);
        awaitStored(ENV_ID, Stat.RENDER_DATA_SIZE_BYTES_TOT, 1500);
        awaitStored(ENV_ID, Stat.CONVERT_PAGES_COUNT, 2);
        assertEquals(5, StatsManager.getStatValue(env, Stat.COUNT_PAGES));
    }

    @Test
    void countsWrittenByAnotherServerAreReadBack() throws Exception {
        AccountEnvironment env = env(OTHER_SERVER_ENV_ID);
        StatsManager.setValueAddDelta(env, Stat.COUNT_PAGES, 4);
        awaitStored(OTHER_SERVER_ENV_ID, Stat.COUNT_PAGES, 4);

        int[] now = StatsManager.getNowYearMonthDay();
        TestDatabase.execute("update account_env_stats set value = value + 10, last_updated = ?"
                + " where account_env_id = ? and stat = ? and year = ? and month = ?",
                System.currentTimeMillis() + 1000, OTHER_SERVER_ENV_ID, Stat.COUNT_PAGES.name(), now[0], now[1]);
        long end = System.currentTimeMillis() + 10000;
        while (StatsManager.getStatValue(env, Stat.COUNT_PAGES) != 14 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(14, StatsManager.getStatValue(env, Stat.COUNT_PAGES));
    }
}
