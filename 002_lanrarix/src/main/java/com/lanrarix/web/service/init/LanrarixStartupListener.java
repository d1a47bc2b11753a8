package com.lanrarix.web.service.init;

import com.lanrarix.SystemManager;
import com.lanrarix.service.account.error.AccountEnvironmentErrorManager;
import com.lanrarix.service.data.Database;
import com.lanrarix.service.image.ImageDiskCache;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.service.webhook.WebHookManager;
import com.lanrarix.util.InvalidLicenseException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.webhook.WebHookStoreDestination;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the service when the web application starts (before the Jersey servlet), and releases
 * it on stop. The JNDI name of the service database is the context parameter db.jndi.name.
 * When the engine refuses to start (no licence), this is logged and the service keeps answering;
 * status then reports not ready.
 */
public class LanrarixStartupListener implements ServletContextListener {

    private static final Logger log = LogManager.getLogger(LanrarixStartupListener.class);

    public static final String JNDI_NAME_PARAM = "db.jndi.name";
    private static final String DEFAULT_JNDI_NAME = "java:comp/env/jdbc/lanrarix";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        String jndiName = sce.getServletContext().getInitParameter(JNDI_NAME_PARAM);
        Database.init(jndiName == null ? DEFAULT_JNDI_NAME : jndiName);

        try {
            ServiceProperties.init(new DatabaseServicePropertiesProvider());
        } catch (SQLException e) {
            log.error("Unable to load service properties from the database, using services.properties only", e);
            ServiceProperties.initOffline();
        }

        if (Database.isInitialised()) {
            try {
                StatsManager.init(ServiceProperties.getLong("stats.db.syncPeriodMs", 60000));
                AccountEnvironmentErrorManager.init(ServiceProperties.getLong("account.env.error.db.syncPeriodMs", 60000));
            } catch (SQLException e) {
                log.error("Unable to start stats and error recording", e);
            }
        }

        WebServerContext.setContext(new DatabaseServerContext());
        WebHookStoreDestination.setWebHookManager(new WebHookManager());

        if (WebServerContext.isCloud()) {
            ServerProperties.init(ServiceProperties.getString("aws.accessKey"), ServiceProperties.getString("aws.privateKey"));
            try {
                ImageDiskCache.initialise();
            } catch (IOException e) {
                log.error("Unable to initialise the image disk cache", e);
            }
        }

        try {
            SystemManager.initialise();
        } catch (InvalidLicenseException e) {
            log.error("Lanrarix engine not started, licence refused: " + e.getMessage());
        } catch (RuntimeException e) {
            // StartupException, or a failure inside the licence check itself
            log.error("Lanrarix engine not started", e);
        }

        // the registry of end points is filled when the application is built
        new LanrarixApplication();
        LanrarixApplication.validateEndPoints();
        LanrarixApplication.dumpApplicationEndpoints();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (SystemManager.isInitialized()) {
            SystemManager.release();
        }
        StatsManager.shutdown();
        AccountEnvironmentErrorManager.shutdown();
        ImageDiskCache.shutdown();
        ServiceProperties.shutdown();
        Database.shutdown();
    }
}
