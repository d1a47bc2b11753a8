/*
 * Reads every key and value pair from the service_properties table into a map for
 * ServiceProperties.init, using one connection and one transaction. A later row with the same key
 * replaces the earlier value, and a null value is kept as null.
 */
package com.lanrarix.web.service.init;

import com.lanrarix.service.data.AbstractDBHelper;
import com.lanrarix.service.data.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Service properties from the service database table service_properties (prop_key, prop_value).
 */
public class DatabaseServicePropertiesProvider implements ServicePropertiesProvider {

    @Override
    public Map<String, String> loadProperties() throws SQLException {
        // Throwing SQLException here lets the startup listener fall back to initOffline instead of
        // failing on a null connection.
        if (!Database.isInitialised()) {
            throw new SQLException("The service database is not initialised");
        }
        Map<String, String> result = new HashMap<String, String>();
        Connection conn = Database.getConnection();
        try {
            PreparedStatement st = conn.prepareStatement("select prop_key, prop_value from service_properties");
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                result.put(rs.getString("prop_key"), rs.getString("prop_value"));
            }
            Database.close(rs);
            st.close();
            conn.commit();
        } catch (SQLException e) {
            // The transaction is rolled back and the error rethrown, so the caller sees the
            // failure.
            AbstractDBHelper.rollbackSafe(conn);
            throw e;
        } finally {
            conn.close();
        }
        return result;
    }
}
