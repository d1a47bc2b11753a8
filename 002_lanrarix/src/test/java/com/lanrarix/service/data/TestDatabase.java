package com.lanrarix.service.data;

import org.mariadb.jdbc.MariaDbDataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 * Test support: initialises Database on the MariaDB of .ci/services.sh (run here when the database
 * does not answer; URL as in WebTestSupport, override with -Dlanrarix.db.url=...). Database.init
 * looks its DataSource up by JNDI name; this class is the initial context factory that hands out
 * the DataSource for any name.
 */
public class TestDatabase implements InitialContextFactory {

    private static DataSource dataSource;

    public static synchronized void init() throws Exception {
        if (dataSource == null) {
            dataSource = new MariaDbDataSource(System.getProperty("lanrarix.db.url",
                    "jdbc:mariadb://127.0.0.1:3306/lanrarix?user=lanrarix&password=lanrarix"));
            try (Connection c = dataSource.getConnection()) {
                // the database answers
            } catch (SQLException e) {
                File script = new File(new File("src/main/webapp").isDirectory() ? ".." : ".", ".ci/services.sh");
                if (new ProcessBuilder("bash", script.getPath()).inheritIO().start().waitFor() != 0) {
                    throw new IllegalStateException("Unable to set up the service database with " + script, e);
                }
            }
        }
        if (!Database.isInitialised()) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestDatabase.class.getName());
            Database.init("jdbc/lanrarix");
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            if (!Database.isInitialised()) {
                throw new SQLException("Database not initialised");
            }
        }
    }

    /** Runs a statement with the given parameters, e.g. to clear the rows of a test. */
    public static void execute(String sql, Object... params) throws SQLException {
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    public static Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lookup":
                            return dataSource;
                        case "close":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
