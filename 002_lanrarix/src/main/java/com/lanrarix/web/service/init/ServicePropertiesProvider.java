package com.lanrarix.web.service.init;

import java.sql.SQLException;
import java.util.Map;

/**
 * Called at first initialisation and on every refresh. Its entries override services.properties.
 */
public interface ServicePropertiesProvider {
    /**
     * Load service properties for initialisation.
     *
     * @return the loaded properties as key/value pairs
     * @throws java.sql.SQLException
     */
    Map<String, String> loadProperties() throws SQLException;
}
