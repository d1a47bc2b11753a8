package com.lanrarix.service.stats;

import com.lanrarix.aws.s3.CloudStandIns;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.service.data.TestDatabase;
import com.lanrarix.web.WebTestSupport;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Render and conversion counts of an environment through the web application in cloud mode (the
 * cloud stand-ins of CloudStandIns), where the service keeps stats. A sync writes the counts to
 * account_env_stats (month) and account_env_stats_daily (day), and a later sync adds to them. The
 * timer of StatsManager is stopped while requests run (a sync that overlaps a request can mark a
 * count persisted that it did not write); the sync is the one StatsManager.init runs at start.
 */
class StatsManagerSyncTest {

    private static final long ENV = 8602;
    private static final String KEY = "statsSyncTestKey";
    /** 13 bytes of render data per render. */
    private static final String DATA = "{\"n\":\"stats\"}";

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        WebTestSupport.startWithEngine();
        String[][] settings = Arrays.copyOf(CloudStandIns.SETTINGS, CloudStandIns.SETTINGS.length + 2);
        settings[settings.length - 2] = new String[] {"service.cloud", "true"};
        settings[settings.length - 1] = new String[] {"services.rest.allowNonSecure", "true"};
        CloudStandIns.use(settings);
        ServerProperties.init("S3RVER", "S3RVER");
        TestDatabase.init();
        long now = System.currentTimeMillis();
        TestDatabase.execute("INSERT IGNORE INTO account (id, name, vendor_product_id, created, id_public)"
                + " VALUES (?, ?, 1, ?, ?)", ENV, "Stats account", now, "stats-account");
        TestDatabase.execute("INSERT IGNORE INTO account_environment (id, account_id, id_public, name, created,"
                + " vendor_product_id) VALUES (?, ?, ?, ?, ?, 1)", ENV, ENV, "stats-env", "Stats environment", now);
        TestDatabase.execute("INSERT IGNORE INTO account_environment_access_key (account_env_id, access_key, name,"
                + " created) VALUES (?, ?, ?, ?)", ENV, KEY, "Stats key", now);
        clearRows();
        // started by the web application with the period of the settings
        StatsManager.shutdown();
    }

    @AfterAll
    static void stop() throws Exception {
        clearRows();
        StatsManager.init(ServiceProperties.getLong("stats.db.syncPeriodMs", 60000));
        ServerProperties.shutdown();
        CloudStandIns.restore();
    }

    private static void clearRows() throws SQLException {
        for (String table : new String[] {"account_env_stats", "account_env_stats_daily"}) {
            TestDatabase.execute("delete from " + table + " where account_env_id = ?", ENV);
        }
    }

    /** A conversion of a one-page HTML document to ODF text, whose result is the render template. */
    private static byte[] convert() throws Exception {
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> part : Map.of("accessKey", KEY, "outputName", "stats.odt").entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                    + "\"\r\n\r\n" + part.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"stats.html\""
                + "\r\nContent-Type: text/html\r\n\r\n<html><body><p>Stats</p></body></html>\r\n--" + boundary
                + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(WebTestSupport.start() + "/convert"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        assertEquals("1", r.headers().firstValue("X-Lanrarix-PagesRendered").orElse(null));
        return r.body();
    }

    private static void render() throws Exception {
        HttpResponse<String> r = WebTestSupport.postForm("/render", Map.of("accessKey", KEY,
                "templateName", "stats.odt", "outputName", "out.pdf", "data", DATA));
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("1", r.headers().firstValue("X-Lanrarix-PagesRendered").orElse(null));
    }

    /** The stored value of a stat this month (day 0) or today, or -1 when there is no row. */
    private static long stored(Stat stat, boolean daily) throws SQLException {
        int[] now = StatsManager.getNowYearMonthDay();
        String sql = daily
                ? "select value from account_env_stats_daily where account_env_id = ? and stat = ? and year = ? and month = ? and day = ?"
                : "select value from account_env_stats where account_env_id = ? and stat = ? and year = ? and month = ?";
        try (Connection conn = TestDatabase.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, ENV);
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

    /** A sync: StatsManager.init runs one before it starts its timer. */
    private static void sync() throws SQLException {
        StatsManager.init(600000);
        StatsManager.shutdown();
    }

    private static void assertStored(Stat stat, long expected) throws SQLException {
        assertEquals(expected, stored(stat, false), stat.name() + " month");
        assertEquals(expected, stored(stat, true), stat.name() + " day");
    }

    @Test
    void syncWritesRenderAndConversionCountsAndTheNextSyncAddsToThem() throws Exception {
        Path template = Files.write(dir.resolve("stats.odt"), convert());
        S3Helper.uploadFile(CloudStandIns.BUCKET_TEMPLATES, "environments/" + ENV + "/templates/stats.odt",
                template.toFile(), false, false);
        render();
        render();
        sync();
        // pages and documents of the renders and the conversion, bytes of the render data
        assertStored(Stat.COUNT_PAGES, 3);
        assertStored(Stat.COUNT_DOCUMENTS, 3);
        assertStored(Stat.RENDER_DATA_SIZE_BYTES_TOT, 2 * DATA.length());
        assertStored(Stat.CONVERT_DOCUMENT_COUNT, 1);
        assertStored(Stat.CONVERT_PAGES_COUNT, 1);

        render();
        sync();
        assertStored(Stat.COUNT_PAGES, 4);
        assertStored(Stat.COUNT_DOCUMENTS, 4);
        assertStored(Stat.RENDER_DATA_SIZE_BYTES_TOT, 3 * DATA.length());
        assertStored(Stat.CONVERT_DOCUMENT_COUNT, 1);
    }
}
