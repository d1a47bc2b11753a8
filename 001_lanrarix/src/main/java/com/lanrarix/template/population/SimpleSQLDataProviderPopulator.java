package com.lanrarix.template.population;

import com.lanrarix.util.SqlUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

/**
 * Simple data provider populator that takes output from SQL queries and adds the data to a MutableDataProvider.
 * <p/>It leaves in the data formatting and does not touch the data itself (except to convert dates to java.util.Date if appropriate).
 * <p/>Data will be available under the same names as the column name (but be aware that SQL names are often case insensitive while MemoryDataProvider is case sensitive - as is the case for Filter and List renderers).
 *
 */
public class SimpleSQLDataProviderPopulator {
    
    private static final Logger log = LogManager.getLogger(SimpleSQLDataProviderPopulator.class);
    
    /**
     * Static utility with no instances.
     */
    private SimpleSQLDataProviderPopulator() {}
    
    /**
     * Iterates over all of the rows in the result set and add them as a data providers to the (mutable) data provider.
     * <p/>Data providers are of type {@link SQLDataProvider} and are stored with the given data provider row name.
     * <p/>It leaves in the data formatting and does not touch the data itself (except to convert dates to java.util.Date if appropriate).
     * <p/>Data will be available under the same names as the column name (but be aware that SQL names are often case insensitive while MemoryDataProvider is case sensitive - as is the case for Filter and List renderers).
     * @param mdp the pre-existing (possibly empty) data provider to add data to.
     * @param results the data from the SQL query
     * @param dpRowName the name to give the sub data providers created from the rows of the result set.
     * @throws SQLException
     */
    public static void populateDataProvider(MutableDataProvider mdp, ResultSet results, String dpRowName) throws SQLException {
        // A null result set is logged and skipped, and the provider is left unchanged.
        if(results == null) {
            log.warn("Passed in a null result set.");
            return;
        }
        ResultSetMetaData metaData = results.getMetaData();
        // A result set with no columns is logged and skipped before any rows are read.
        if(metaData.getColumnCount() == 0){
            log.warn("Passed in a result set with no columns.");
            return;
        }
        
        int columnCount = metaData.getColumnCount();
        String[] columnNames = new String[columnCount];
        Class[] columnClasses = new Class[columnCount];
        for(int i=0; i<columnCount; ++i) {
            // JDBC column indexes start at 1, so array slot i holds column i+1.
            columnNames[i] = metaData.getColumnName(i+1);
            try {
                // The class is resolved once per column and reused for every row. A class that
                // cannot be found falls back to Object with a warning, so the populate still
                // succeeds.
                columnClasses[i] = Class.forName(metaData.getColumnClassName(i+1));
            }catch (ClassNotFoundException cnfe) {
                log.warn("Could not find class: " + metaData.getColumnClassName(i+1)+". Defaulting to java.lang.Object.");
                columnClasses[i] = Object.class;
            }
        }
        
        int rowIndex = 0;
        // Every row is added under the same dpRowName, in result set order, as a new
        // SQLDataProvider.
        while(results.next())
            addRow(mdp, results, dpRowName, rowIndex++, columnCount, columnNames, columnClasses);
        
    }
    
    private static void addRow(MutableDataProvider mdp, ResultSet results, String dpRowName, int rowIndex, int columnCount, String[] columnNames, Class[] columnClasses)
        throws SQLException {
        SQLDataProvider dpRow = new SQLDataProvider();
        
        // Values are fetched by column name, not by index, using the class resolved for that
        // column.
        for(int i=0; i<columnCount; ++i) {
            Object value = SqlUtilities.getSQLObject(results, columnNames[i], columnClasses[i]);
            SQLDataItem dataItem = null;
            if(value != null) {
                Class clazz = (value instanceof Date) ? Date.class : columnClasses[i];
                dataItem = new SQLDataItem(clazz, value);
            }
            // A null column value is stored as a null item, so the column name still exists as a
            // key in the row.
            dpRow.setDataItem(columnNames[i], dataItem);
        }
        
        mdp.addDataProvider(dpRowName, dpRow);
    }
    
}
