/*
 * Exercises the in-process web application through WebTestSupport: ping, properties from the
 * database, the status once converters run, the OpenAPI documents, and refusal of sample data
 * without a usable access key. The server starts once per JVM and every test here shares it; once
 * startWithEngine has run, the engine stays up for the tests that follow. Tests that change rows
 * (service_properties, access keys) write them through WebTestSupport.db().
 */
package com.lanrarix.web.service.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.SystemManager;
import com.lanrarix.web.WebTestSupport;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The web application as started by web.xml and LanrarixStartupListener, in-process (WebTestSupport).
 */
class WebServiceStartTest {

    @Test
    void pingAnswersWhileTheLicenceKeepsTheEngineDown() throws Exception {
        // Ping is expected to answer 200 while SystemManager stays uninitialised, its start-up
        // being refused for want of a licence.
        assertEquals(200, WebTestSupport.get("/ping").statusCode());
        assertFalse(SystemManager.isInitialized());
    }

    @Test
    void databasePropertiesOverrideServicesProperties() throws Exception {
        // start() runs first so ensureDatabase has set up the service database before db()
        // connects.
        WebTestSupport.start();
        try (Connection c = WebTestSupport.db()) {
            try (PreparedStatement st = c.prepareStatement(
                    "replace into service_properties (prop_key, prop_value) values (?, ?)")) {
                st.setString(1, "service.version.name");
                st.setString(2, "from-database");
                st.executeUpdate();
            }
            try {
                // refresh reloads the properties so the new database row, expected to win over
                // services.properties, is read without restarting.
                ServiceProperties.refresh();
                assertEquals("from-database", ServiceProperties.getString("service.version.name"));
            } finally {
                // The row is deleted and the properties refreshed again even when the assertion
                // fails, so later tests see the value without the override.
                try (PreparedStatement st = c.prepareStatement("delete from service_properties where prop_key = ?")) {
                    st.setString(1, "service.version.name");
                    st.executeUpdate();
                }
                ServiceProperties.refresh();
            }
        }
    }

    @Test
    void statusIsReadyOnceAConverterRuns() throws Exception {
        WebTestSupport.startWithEngine();
        // Polls up to 120 times, one second apart (about two minutes), until /status answers 200.
        HttpResponse<String> status = WebTestSupport.get("/status");
        // LibreOffice takes a moment to come online
        for (int i = 0; i < 120 && status.statusCode() != 200; i++) {
            Thread.sleep(1000);
            status = WebTestSupport.get("/status");
        }
        assertEquals(200, status.statusCode(), status.body());
        // Spaces are removed first so both "ready":true and "ready": true match.
        assertTrue(status.body().replace(" ", "").contains("\"ready\":true"), status.body());
        assertTrue(status.body().contains("\"detail\""), status.body());
    }

    @Test
    void openApiJsonListsPublicEndpointsOnly() throws Exception {
        HttpResponse<String> spec = WebTestSupport.get("/openapi.json");
        assertEquals(200, spec.statusCode(), spec.body());
        assertTrue(spec.body().contains("\"/ping\""), spec.body());
        assertTrue(spec.body().contains("\"/getSampleData\""), spec.body());
        // The spec leaves its own endpoint out: the JSON lists /ping and /getSampleData but not
        // /openapi.json.
        assertFalse(spec.body().contains("\"/openapi.json\""), spec.body());
    }

    @Test
    void openApiYamlListsPublicEndpointsOnly() throws Exception {
        HttpResponse<String> spec = WebTestSupport.get("/openapi.yaml");
        assertEquals(200, spec.statusCode(), spec.body());
        // In YAML the paths are keys, so each is searched with its trailing colon.
        assertTrue(spec.body().contains("/status:"), spec.body());
        assertFalse(spec.body().contains("/openapi.yaml:"), spec.body());
    }

    private static void assertEnvironmentNotIdentified(Map<String, String> form) throws Exception {
        // Each of the three refusal cases must end in 400 with the text Cannot identify
        // environment.
        HttpResponse<String> answer = WebTestSupport.postForm("/getSampleData", form);
        assertEquals(400, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("Cannot identify environment"), answer.body());
    }

    @Test
    void sampleDataWithoutAccessKeyIsRefused() throws Exception {
        assertEnvironmentNotIdentified(Map.of("templateName", "any.docx"));
    }

    @Test
    void sampleDataWithUnknownAccessKeyIsRefused() throws Exception {
        assertEnvironmentNotIdentified(Map.of("templateName", "any.docx", "accessKey", "noSuchKey"));
    }

    @Test
    void sampleDataWithDisabledAccessKeyIsRefused() throws Exception {
        // The insert copies account_env_id from the sampleAccessKey row, so the disabled key
        // belongs to the same sample environment.
        try (Connection c = WebTestSupport.db();
             PreparedStatement st = c.prepareStatement("replace into account_environment_access_key"
                     + " (account_env_id, access_key, name, created, disabled, disabled_reason)"
                     + " select account_env_id, ?, ?, ?, 1, ? from account_environment_access_key"
                     + " where access_key = ?")) {
            // a disabled key of the sample environment (.ci/services.sh)
            st.setString(1, "disabledTestKey");
            st.setString(2, "disabled test key");
            st.setLong(3, System.currentTimeMillis());
            st.setString(4, "test");
            st.setString(5, "sampleAccessKey");
            // A count of zero would mean the sample key row was not found and no disabled key was
            // written.
            assertTrue(st.executeUpdate() > 0);
        }
        assertEnvironmentNotIdentified(Map.of("templateName", "any.docx", "accessKey", "disabledTestKey"));
    }
}
