package com.lanrarix.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.aws.s3.AWSConnection;
import com.lanrarix.aws.s3.CloudStandIns;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.GreenMailSupport;
import com.lanrarix.web.service.common.destination.PickupStoreDestLocation;
import com.lanrarix.web.service.init.ServerProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Store;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders in cloud mode through the web application (WebTestSupport) against the cloud stand-ins
 * (CloudStandIns): the template comes from the templates bucket, results go to S3.
 */
class CloudModeRenderTest {

    private static final long ENV = 8601;
    private static final String KEY = "cloudModeTestKey";
    /**
     * Templates live under environments/<environment id>/templates/, the same layout used for
     * big.odt below.
     */
    private static final String TEMPLATE_KEY = "environments/" + ENV + "/templates/cloud.odt";

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        GreenMailSupport.ensureRunning();
        WebTestSupport.startWithEngine();
        String[][] settings = Arrays.copyOf(CloudStandIns.SETTINGS,
                CloudStandIns.SETTINGS.length + GreenMailSupport.MAIL_SETTINGS.length + 3);
        System.arraycopy(GreenMailSupport.MAIL_SETTINGS, 0, settings, CloudStandIns.SETTINGS.length,
                GreenMailSupport.MAIL_SETTINGS.length);
        // With the picture of about 1 Mb in big.odt, a mail of that render is over this limit.
        settings[settings.length - 3] = new String[] {"mail.maxsize", "1"};
        settings[settings.length - 2] = new String[] {"service.cloud", "true"};
        settings[settings.length - 1] = new String[] {"services.rest.allowNonSecure", "true"};
        CloudStandIns.use(settings);
        // the cloud start step of the start-up listener
        ServerProperties.init("S3RVER", "S3RVER");

        long now = System.currentTimeMillis();
        try (Connection c = WebTestSupport.db()) {
            update(c, "INSERT IGNORE INTO account (id, name, vendor_product_id, created, id_public)"
                    + " VALUES (?, ?, 1, ?, ?)", ENV, "Cloud account", now, "cloud-account");
            // capture_render_data set to 1 is what makes a render leave an object in the capture
            // bucket, which the first test checks.
            update(c, "INSERT IGNORE INTO account_environment (id, account_id, id_public, name, created,"
                    + " vendor_product_id, capture_render_data) VALUES (?, ?, ?, ?, ?, 1, 1)",
                    ENV, ENV, "cloud-env", "Cloud environment", now);
            update(c, "INSERT IGNORE INTO account_environment_access_key (id, account_env_id, access_key, name,"
                    + " created) VALUES (?, ?, ?, ?, ?)", ENV, ENV, KEY, "Cloud key", now);
            // The plan row enables storing to an external S3 bucket and sets a storage quota, for
            // the s3: and storage: destinations of the first test.
            update(c, "INSERT IGNORE INTO account_product_plan (id, account_id, product_plan_id, start_date,"
                    + " lanrarix_storage_quota_gb, store_to_external_s3_enabled) VALUES (?, ?, 1, 0, 1, 1)", ENV, ENV);
        }
        // cloud.odt has no picture and stays small.
        S3Helper.uploadFile(CloudStandIns.BUCKET_TEMPLATES, TEMPLATE_KEY, odt(dir.resolve("cloud.odt").toFile(),
                null), false, false);
        // a picture of about 1 Mb that does not compress, for a mail over the 1 Mb limit
        BufferedImage noise = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same noise, and so the same PNG size, on every run.
        Random random = new Random(1);
        // Pixel i goes to column i % 600 and row i / 600, so i = 601 sets (1, 1).
        for (int i = 0; i < 600 * 600; i++) {
            noise.setRGB(i % 600, i / 600, random.nextInt());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        S3Helper.uploadFile(CloudStandIns.BUCKET_TEMPLATES, "environments/" + ENV + "/templates/big.odt",
                odt(dir.resolve("big.odt").toFile(), png.toByteArray()), false, false);
    }

    @AfterAll
    static void tearDown() throws Exception {
        ServerProperties.shutdown();
        CloudStandIns.restore();
    }

    private static void update(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** A one-paragraph ODF text document, with the PNG picture when one is given. */
    private static File odt(File f, byte[] picture) throws Exception {
        // ODF expects an uncompressed mimetype entry first; a STORED entry needs its size and CRC
        // set before putNextEntry.
        byte[] mime = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
        try (ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(f))) {
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            m.setCrc(crc.getValue());
            z.putNextEntry(m);
            z.write(mime);
            // The manifest lists the picture only when one is given, matching the entries written
            // below.
            z.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
                    + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                    + (picture == null ? "" : "<manifest:file-entry manifest:full-path=\"Pictures/p.png\""
                            + " manifest:media-type=\"image/png\"/>")
                    + "</manifest:manifest>").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("content.xml"));
            z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content"
                    + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
                    + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
                    + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
                    + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\">"
                    + "<office:body><office:text><text:p>Cloud render" + (picture == null ? "" : "<draw:frame"
                            + " text:anchor-type=\"as-char\" svg:width=\"2cm\" svg:height=\"2cm\">"
                            + "<draw:image xlink:href=\"Pictures/p.png\"/></draw:frame>")
                    + "</text:p></office:text></office:body>"
                    + "</office:document-content>").getBytes(StandardCharsets.UTF_8));
            if (picture != null) {
                z.putNextEntry(new ZipEntry("Pictures/p.png"));
                z.write(picture);
            }
        }
        return f;
    }

    /**
     * storeTo can join several destinations with ';', as the first test does.
     */
    private static HttpResponse<String> render(String storeTo) throws Exception {
        return WebTestSupport.postForm("/render", Map.of("accessKey", KEY, "templateName", "cloud.odt",
                "outputName", "out.pdf", "data", "{}", "storeTo", storeTo));
    }

    private static boolean inS3(String bucket, String key) throws Exception {
        // listKeys is given the key as a prefix, and contains then requires an exact match, so a
        // longer key with the same start does not count.
        return AWSConnection.getS3Connection().listKeys(bucket, key).contains(key);
    }

    @Test
    void renderFromTemplatesBucketStoresToS3StoragePickupAndCapture() throws Exception {
        HttpResponse<String> answer = render("s3:" + CloudStandIns.BUCKET_EXTERNAL
                + ",cloud/out.pdf;storage:cloud/out.pdf;pickup:out.pdf");

        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(inS3(CloudStandIns.BUCKET_EXTERNAL, "cloud/out.pdf"));
        assertTrue(inS3(CloudStandIns.BUCKET_STORAGE, "environments/" + ENV + "/storage/cloud/out.pdf"));
        String link = answer.headers().firstValue("X-Lanrarix-Pickup").orElseThrow();
        // The pickup key is the part of the link after api/pickup/, and it decodes back to this
        // environment's id.
        String pickupKey = link.substring(link.indexOf("api/pickup/") + "api/pickup/".length());
        assertTrue(inS3(CloudStandIns.BUCKET_PICKUP, pickupKey), link);
        assertEquals(ENV, PickupStoreDestLocation.decode(pickupKey).getAccountEnvId());
        // Capture keys start with render.<environment id>., so any match shows this render was
        // captured.
        assertFalse(AWSConnection.getS3Connection()
                .listKeys(CloudStandIns.BUCKET_CAPTURE, "render." + ENV + ".").isEmpty());

        // the second render uses the stored copy
        AWSConnection.getS3Connection().deleteObject(CloudStandIns.BUCKET_TEMPLATES, TEMPLATE_KEY);
        assertEquals(200, render("stream").statusCode());
    }

    /** The path under /api of the pickup link of a render, checked to serve the document. */
    private static String fetchPickup(String storeTo, String type, String fileName, String start) throws Exception {
        HttpResponse<String> answer = render(storeTo);
        assertEquals(200, answer.statusCode(), answer.body());
        String link = answer.headers().firstValue("X-Lanrarix-Pickup").orElseThrow();
        // The path keeps everything after /api, because WebTestSupport.get takes paths under /api.
        String path = link.substring(link.indexOf("/api/") + "/api".length());

        HttpResponse<String> pickup = WebTestSupport.get(path);

        assertEquals(200, pickup.statusCode(), pickup.body());
        assertTrue(pickup.body().startsWith(start), path);
        assertEquals(type, pickup.headers().firstValue("Content-Type").orElse(null));
        assertTrue(pickup.headers().firstValue("Content-Disposition").orElse("")
                .contains("filename=\"" + fileName + "\""), path);
        return path;
    }

    @Test
    void pickupLinkServesTheStoredDocumentAndAnUnknownOne404() throws Exception {
        AccountEnvironment env = WebServerContext.getAccountEnvironmentById(ENV);
        // Counts are read first and compared as differences, because other tests in this class
        // also use pickup links.
        long served = StatsManager.getStatValue(env, Stat.RENDER_PICKUP_SUCCESS_COUNT);
        long failed = StatsManager.getStatValue(env, Stat.RENDER_PICKUP_FAILURE_COUNT);

        String pdf = fetchPickup("pickup:a.pdf", "application/pdf", "a.pdf", "%PDF");
        // two formats: one zip, stored and served under the zip's name
        String path = fetchPickup("pickup:expire=5d:b.pdf:pdf,odt", "application/zip", "b.pdf.zip", "PK");
        // no name given: stored and served under the output name
        fetchPickup("pickup:pdf", "application/pdf", "out.pdf", "%PDF");
        assertEquals(served + 3, StatsManager.getStatValue(env, Stat.RENDER_PICKUP_SUCCESS_COUNT));

        // same environment, expiry and name, another random part
        int end = path.lastIndexOf('/') - 1;
        HttpResponse<String> missing = WebTestSupport.get(path.substring(0, end)
                + (path.charAt(end) == 'a' ? 'b' : 'a') + path.substring(end + 1));
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Pickup document not found"), missing.body());
        assertEquals(failed + 1, StatsManager.getStatValue(env, Stat.RENDER_PICKUP_FAILURE_COUNT));
        // A path that is not a pickup path at all is also answered with 404.
        assertEquals(404, WebTestSupport.get("/pickup/not-a-pickup-path").statusCode());

        // a link without delete keeps its document; one with it has the document deleted once served
        assertEquals(200, WebTestSupport.get(pdf).statusCode());
        // The answer with delete still serves the document; the deletion is awaited below, polling
        // every 100 ms for at most 50 tries, about 5 seconds.
        assertEquals(200, WebTestSupport.get(pdf + "?delete").statusCode());
        int status = 200;
        for (int i = 0; i < 50 && status == 200; i++) {
            Thread.sleep(100);
            status = WebTestSupport.get(pdf).statusCode();
        }
        assertEquals(404, status);
    }

    @Test
    void pickupMarkedEmailLinksMakesTheMailCarryThePickupLinkInsteadOfTheDocument() throws Exception {
        // nanoTime gives a new address on each run, so the inbox holds only this render's mail.
        String to = "links-" + System.nanoTime() + "@lanrarix.test";

        HttpResponse<String> answer = render("pickup:emailLinks:out.pdf;mailto:" + to);

        assertEquals(200, answer.statusCode(), answer.body());
        String link = answer.headers().firstValue("X-Lanrarix-Pickup").orElseThrow();
        Store store = GreenMailSupport.openStore(to);
        try {
            Multipart mixed = (Multipart) GreenMailSupport.awaitInbox(store)[0].getContent();
            // The mail has two parts, and the second, HTML one carries the anchor with the exact
            // link from the pickup header.
            assertEquals(2, mixed.getCount());
            assertTrue(mixed.getBodyPart(1).isMimeType("text/html"));
            String links = new String(mixed.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(links.contains("<a href=\"" + link + "\">out.pdf</a>"), links);
        } finally {
            store.close();
        }
    }

    @Test
    void mailOverTheSizeLimitIsRefused() throws Exception {
        HttpResponse<String> answer = WebTestSupport.postForm("/render", Map.of("accessKey", KEY, "templateName",
                "big.odt", "outputName", "big.odt", "data", "{}", "storeTo", "mailto:big@lanrarix.test"));

        // the vendor product does not switch to pickup links when a mail is too large
        assertEquals(500, answer.statusCode(), answer.body());
        // The body names the size failure, so a 500 for any other reason fails the test.
        assertTrue(answer.body().contains("Email message too large to send"), answer.body());
    }

    @Test
    void unknownBucketGetsTheS3ErrorAnswer() throws Exception {
        // Only the body is checked for the S3 error text; the status code is not asserted.
        HttpResponse<String> answer = render("s3:no-such-bucket,x.pdf");

        assertTrue(answer.body().contains("Error storing to S3"), answer.body());
    }
}
