package com.lanrarix.template.population;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.SqlUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** This class can flesh out a (bindable)data provider from a resultset using a field grouping system.
*  For example:
*  <pre>
*  DataProviderGrouping[] grouping = new DataProviderGrouping[] { new DataProviderSQLGrouping("datap.list",new Discriminator("astring"),new String[]{"astring", "adate", "anumber"})};
*  </pre>
*  groups the records of the result set into nested data providers under the
*  name "datap.list", one per distinct value of the discriminator columns.
*/
public class GroupedSQLDataProviderPopulator
{
    /**
     * The flags below are read once when the class loads. Later property changes have no effect
     * until restart.
     */
    private static final Logger log=LogManager.getLogger(GroupedSQLDataProviderPopulator.class);


    /** Indicates if strict mode requires, foe example, all columns to be
     * present.
     */
    private static final boolean STRICT_MODE=DMProperties.getBoolean("lanrarix.data.provider.strict.mode");

    /** If true then when a field is duplicated and the value differs,
     * the newest is used automatically.
     */
    private static final boolean FIELD_OVERRIDE_AUTO =
        DMProperties.getBoolean(
                "lanrarix.data.provider.field.override.auto"
                );

    /** If true then when a field is duplicated and the value differs,
     * an exception occurs.
     */
    private static final boolean FIELD_OVERRIDE_ERROR =
        DMProperties.getBoolean(
                "lanrarix.data.provider.field.override.error"
                );

  /**
   * Static utility class, not meant to be instantiated.
   */
  private GroupedSQLDataProviderPopulator() {}

		/** Populates the data provider with data based on the grouping information. */
    public static void populateDataProvider(
            MutableDataProvider dp,
            ResultSet resultSet,
            DataProviderGrouping[] grouping)
            		throws SQLException, DataProviderGroupingException,
            		NoSuchColumnNameException
    {
        log.trace("GroupedSQLDataProviderPopulator.populateDataProvider():start");

        // A null result set is reported as a grouping problem, not as an SQLException.
        if (resultSet == null)
          throw new DataProviderGroupingException("Result set must not be null");
        ResultSetMetaData metaData = resultSet.getMetaData();
        // With no columns, the provider is left untouched, and the grouping is not validated.
        if(metaData.getColumnCount() == 0)
        {
            log.warn("Passed in a result set with no columns.");
            return;
        }
        int columnCount = metaData.getColumnCount();
        Map columnClassMap = new HashMap();
        Class columnClass = null;
        for(int i = 0; i < columnCount; i++)
        {
            try
            {
                // JDBC columns are 1-based, hence i + 1. An unknown class falls back to Object
                // instead of failing.
                columnClass = Class.forName(metaData.getColumnClassName(i + 1));
            }
            catch(ClassNotFoundException cnfe)
            {
                log.warn(
                        "Could not find class: " +
                        metaData.getColumnClassName(i + 1) +
                        ". Defaulting to java.lang.Object.");
                columnClass = Object.class;
            }
            // The map is keyed by real key, so lookups below must use getRealKey as well.
            columnClassMap.put(SQLDataProvider.getRealKey(metaData.getColumnName(i + 1)), columnClass);
        }
        // One mapping is shared across all records, remembering the discriminator for each created
        // provider. Without it, later records could not find the provider built for an earlier
        // one.
        HashMap mapping=new HashMap();
        // Validation happens before any row is read. Outside strict mode, missing columns are only
        // logged.
        validate(grouping, resultSet.getMetaData());
        while (resultSet.next())
        {
            log.trace("Found a record");
        		// Every record starts again from the top grouping, index 0.
        		populateGrouping(dp, resultSet, columnClassMap, grouping, 0,
        		    mapping);
        }
        log.trace("GroupedSQLDataProviderPopulator.populateDataProvider():end");
    }
    /** Populate the specific grouping with data from the current record.
     *
     * @param currentDP data provider of the parent for this grouping.
     * @param resultSet containing current data record.
     * @param grouping for this level.
     * @throws SQLException if there is a problem with the result set.
     * @throws DataProviderGroupingException if there is a problem with
     * the supplied grouping information.
     */
    private static void populateGrouping(MutableDataProvider currentDP,
        ResultSet resultSet, Map columnTypeMap,
        DataProviderGrouping[] grouping, int groupingIndex, HashMap mapping)
        	throws SQLException, DataProviderGroupingException
    {
        log.trace("GroupedSQLDataProviderPopulator.populateGrouping():start: index="+groupingIndex);

        DataProviderGrouping currentGroup=grouping[groupingIndex];
        //find or create the new data provider for this grouping.
        SQLDataProvider matchingDP = null;
        // Matching is only possible under an SQLDataProvider parent. Under any other parent, each
        // record gets a new child provider.
        if (currentDP instanceof SQLDataProvider)
        {
          matchingDP = findMatch((SQLDataProvider)currentDP,
          		currentGroup.getName(), resultSet, mapping, columnTypeMap);
        }
        if (matchingDP == null)
        {
            matchingDP = new SQLDataProvider();
            // The discriminator is recorded before the provider is attached, so matchesKey can
            // find it for later records.
            mapping.put(matchingDP, currentGroup.getDiscriminator());
            currentDP.addDataProvider(
                currentGroup.getName(),
                matchingDP);
        }
        String[] fields=currentGroup.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Class clazz = (Class)columnTypeMap.get(
            		SQLDataProvider.getRealKey(fields[i])
					);
        		Object item = SqlUtilities.getSQLObject(resultSet, fields[i],
        				clazz);
        		// Any java.util.Date subclass, such as java.sql.Timestamp, is stored with type
        		// Date.
        		clazz = (item instanceof Date ? Date.class : clazz);
						SQLDataItem  dataItem = new SQLDataItem(clazz, item);
          	// The first value of a field is kept. A later equal value is ignored silently.
          	if (!matchingDP.hasDataItem(fields[i]))
	        	{
	              matchingDP.setDataItem(
	                  fields[i],
	                  dataItem);
          	}
          	else if (!Equivalence.equivalentObjects(
          	    matchingDP.getDataItem(fields[i]), dataItem))
          	{
        		// Auto override is checked first, so it wins when both override properties are
        		// set.
        		if (FIELD_OVERRIDE_AUTO)
        	    {
	            matchingDP.setDataItem(fields[i],dataItem);
        		    log.trace("Just clobbered a field: "+fields[i]);
        		}
        		else if (FIELD_OVERRIDE_ERROR)
        		{
        		    StringBuffer buffer = new StringBuffer();
        		    buffer.append(
        		        "Found a duplicate field of different " +
        		        "value - Field: ");
        		    buffer.append(fields[i]);
        		    buffer.append(", Old Value: [");
        		    buffer.append(
        		        matchingDP.getString(fields[i]) == null ?
        		            "<null>" : matchingDP.getString(fields[i]));
        		    buffer.append("], New Value: [");
        		    buffer.append(
        		        dataItem.item == null ? "<null>" :
        		            dataItem.item.toString());
        		    buffer.append("], Discriminator: ");
        		    buffer.append(currentGroup.getDiscriminator());
        		    buffer.append(
        		        ".  This field is not allowed to have a finer " +
        		        "granularity than the discriminator in the same group." +
        		        "  A possible solution is to change the discriminator," +
        		        " perhaps adding this field to it.");
        		    throw new DataProviderGroupingException(buffer.toString());
        		}
        		else
        		{
        		    // With neither property set, the first value stays and the conflict appears
        		    // only in trace logging.
        		    log.trace("Found a duplicate field of different " +
        		        "value: "+fields[i]+".  Didn't clobber.");
        		}
            }
            // Nested groupings are filled from the same record, with this provider as their
            // parent.
            if (grouping.length>groupingIndex+1)
            {
                populateGrouping(
                		matchingDP,
                		resultSet,
                		columnTypeMap,
                		grouping,
										groupingIndex+1,
										mapping);
            }
        }
        // The last entry under the group name is removed, on the assumption that it is the one
        // just added. currentDP must be a MemoryDataProvider here, or the cast throws
        // ClassCastException.
        if (matchingDP.isEmpty())
        {
            ((MemoryDataProvider) currentDP).
                removeDataProvider(
                    currentGroup.getName(),
                    currentDP.getDataProviderCount(currentGroup.getName()) - 1);
        }
    }
    /** Validates that each grouping element actually describes itself.*/
    private static void validateGrouping(DataProviderGrouping[] grouping)
            throws DataProviderGroupingException
    {
        // A null or empty array, a null element, or an element with no fields is rejected.
        if(grouping == null || grouping.length == 0)
        {
            throw new DataProviderGroupingException(
                    "No groupings have been provided.");
        }
        for(int groupIndex = 0; groupIndex < grouping.length; groupIndex++)
        {
            //check for null groupings
            if(grouping[groupIndex] == null)
            {
                throw new DataProviderGroupingException(
                        "Found a null grouping at index: " +
                        groupIndex);
            }
            //check for empty groupings
            if(grouping[groupIndex].getFields() == null ||
               grouping[groupIndex].getFields().length == 0)
            {
                throw new DataProviderGroupingException(
                        "Found an empty grouping at index: " +
                        groupIndex);
            }
        }
    }
    /** Validates the connection between the supplied groupings and the
     * supplied result set. */
    private static void validate(DataProviderGrouping[] grouping, ResultSetMetaData metaData)
    		throws SQLException, DataProviderGroupingException,
    		NoSuchColumnNameException
    {
    	// This is read on every call, unlike the static flags, so it follows the current property
    	// value.
    	boolean caseSensitive=DMProperties.getBoolean(
    			"lanrarix.data.provider.sql.caseSensitive");

        //validate each grouping in return itself.
        validateGrouping(grouping);
        //check for null meta data
        if (metaData == null)
        {
            throw new DataProviderGroupingException(
            		"Result set provided a null meta data");
        }
        String[] columnNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < metaData.getColumnCount(); i++)
        {
        	columnNames[i] = metaData.getColumnName(i + 1);
        }
        String[] allFields = null;
        boolean foundColumn = false;
        for (int groupIndex = 0; groupIndex < grouping.length; groupIndex++)
        {
            allFields = grouping[groupIndex].getFields();
            for (int fieldIndex = 0; fieldIndex < allFields.length; fieldIndex++)
            {
                foundColumn = false;
                for (int columnIndex = 0;
                columnIndex < columnNames.length && !foundColumn;
                columnIndex++)
                {
                	if (caseSensitive)
                	{
	                    if(Equivalence.equivalentObjects(allFields[fieldIndex], columnNames[columnIndex]))
	                    {
	                    	foundColumn = true;
	                    }
                	}
                	else
                	{
                		// For example, without case sensitivity, field "ASTRING" matches column
                		// "astring".
                		if (Equivalence.equivalentStringsIgnoreCase(allFields[fieldIndex], columnNames[columnIndex]))
                		{
	                    	foundColumn = true;                			
                		}
                	}
                }
                if(!foundColumn)
                {
                	StringBuffer buffer = new StringBuffer();
                	buffer.append("Could not find column ");
                	buffer.append(allFields[fieldIndex]);
                	buffer.append(" in the result set.");
                	fail(buffer.toString());
                }
            }
        }
    }

    /**
     * Strict mode turns a missing column into an exception. Otherwise population continues after a
     * warning.
     */
    private static void fail(String failureString)
    	throws NoSuchColumnNameException
    {
    	if (STRICT_MODE)
    	{
    		throw new NoSuchColumnNameException(failureString);
    	}
    	else
    	{
    		log.warn(failureString);
    	}
    }

    /** Resolves the mapping for the key specified and the appropriate data
     * provider from this in the same key. */
    private static SQLDataProvider findMatch(SQLDataProvider dp, String key,
        ResultSet resultSet, HashMap mapping, Map columnTypeMap)
        									 throws SQLException
    {
        // Linear scan of the existing children under the key, returning the first that matches.
        // The cost per record grows with the number of children.
        SQLDataProvider matchingDP = null;
        for (int i = 0;
        i < dp.getDataProviderCount(SQLDataProvider.getRealKey(key));
        		i++)
        {
            matchingDP = (SQLDataProvider) dp.getDataProvider(
                SQLDataProvider.getRealKey(key), i);
            if(matchesKey(matchingDP, resultSet, mapping, columnTypeMap))
            {
                return matchingDP;
            }
        }
        return null;
    }
    /** test if the supplied data provider is the actual one that should have
     * new data amended to it.
     */
    private static boolean matchesKey(SQLDataProvider dp,
        ResultSet resultSet,HashMap mapping, Map columnTypeMap)
        								throws SQLException
    {
		Discriminator discriminator = (Discriminator)mapping.get(dp);
		// A provider with no recorded discriminator matches any record, so all records merge into
		// it.
		if (discriminator != null)
		{
			String[] key = discriminator.getColumns();
			if (key != null)
			{
				for (int i=0; i < key.length; i++)
				{
					Class clazz = (Class)columnTypeMap.get(SQLDataProvider.getRealKey(key[i]));
	            	// Every discriminator column must equal the current record's value before the
	            	// provider is reused.
	            	if (!Equivalence.equivalentObjects(dp.getDataItem(key[i]).item,
	            			SqlUtilities.getSQLObject(resultSet, key[i], clazz)))
		                return false;
	            }
			}
        }
		return true;
    }
}
