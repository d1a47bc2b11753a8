package com.lanrarix.web;

import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Starts the web application in-process, once per JVM: embedded Jetty 9.4 on 127.0.0.1 with
 * src/main/webapp (web.xml, the start-up listener, WEB-INF/jetty-env.xml for the JNDI DataSource)
 * against the MariaDB of .ci/services.sh (run here when the database does not answer).
 * The listener's SystemManager.initialise() is refused without a licence, as in production;
 * {@link #startEngine()} then starts the engine's sub-systems behind that check, from test code.
 */
public final class WebTestSupport {

    /** Same default as WEB-INF/jetty-env.xml; override with -Dlanrarix.db.url=... */
    public static final String DB_URL = System.getProperty("lanrarix.db.url",
            "jdbc:mariadb://127.0.0.1:3306/lanrarix?user=lanrarix&password=lanrarix&maxPoolSize=20");

    private static Server server;
    private static String baseUrl;
    private static boolean engineStarted;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private WebTestSupport() {
    }

    /**
     * Starts the web application if not yet started.
     *
     * @return the base URL of the REST API, e.g. http://127.0.0.1:40123/api
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            ensureDatabase();
            Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/");
            webapp.setResourceBase(moduleDir() + "/src/main/webapp");
            webapp.setParentLoaderPriority(true);
            webapp.setThrowUnavailableOnStartupException(true);
            webapp.setConfigurations(new Configuration[] {new WebInfConfiguration(),
                new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(),
                new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration()});
            s.setHandler(webapp);
            s.start();
            int port = ((ServerConnector) s.getConnectors()[0]).getLocalPort();
            server = s;
            baseUrl = "http://127.0.0.1:" + port + "/api";
            Runtime.getRuntime().addShutdownHook(new Thread(WebTestSupport::stop));
        }
        return baseUrl;
    }

    /**
     * Starts the web application and the engine sub-systems that SystemManager starts after its
     * licence check (configuration, converter pool with LibreOffice, workers, template store,
     * renderers).
     *
     * @return the base URL of the REST API
     */
    public static synchronized String startWithEngine() throws Exception {
        String url = start();
        if (!engineStarted) {
            DMProperties.initialise(null);
            ConverterPool.initialise(-1); // -1: no cap on the configured converters
            ConverterFactory.initialise(0);
            PopulatorFactory.initialise(0);
            TemplateStoreFactory.initialise();
            RendererRegistry.initialise();
            engineStarted = true;
        }
        return url;
    }

    private static synchronized void stop() {
        try {
            if (engineStarted) {
                RendererRegistry.shutdown();
                TemplateStoreFactory.release();
                ConverterFactory.release();
                PopulatorFactory.release();
                ConverterPool.release();
                DMProperties.release();
                engineStarted = false;
            }
            if (server != null) {
                server.stop();
                server = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A connection to the service database, e.g. to add rows a test needs. */
    public static Connection db() throws SQLException {
        return DriverManager.getConnection(DB_URL);
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(start() + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** POST as application/x-www-form-urlencoded. */
    public static HttpResponse<String> postForm(String path, Map<String, String> fields) throws Exception {
        StringJoiner body = new StringJoiner("&");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            body.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return CLIENT.send(HttpRequest.newBuilder(URI.create(start() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The 002_lanrarix directory, whether run from the module or the repository root. */
    private static String moduleDir() {
        File here = new File("").getAbsoluteFile();
        return new File(here, "src/main/webapp").isDirectory() ? here.getPath()
                : new File(here, "002_lanrarix").getPath();
    }

    private static void ensureDatabase() throws Exception {
        try (Connection c = db()) {
            return;
        } catch (SQLException e) {
            File script = new File(moduleDir(), "../.ci/services.sh");
            Process p = new ProcessBuilder("bash", script.getCanonicalPath()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("Unable to set up the service database with " + script, e);
            }
        }
    }
}
