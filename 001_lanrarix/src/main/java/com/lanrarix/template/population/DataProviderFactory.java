package com.lanrarix.template.population;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** DataProviderFactory assists in creating a {@link com.lanrarix.template.population.DataProvider}
 * from different sources.
 * <p>
 * It supports various reflective data sources and SQL result sets.
 */
public class DataProviderFactory
{

    /**
     * Crate a data provider from the SQL result set, looking for headings
     * that begin with the dpRowName.
     *
     * @param results to supply the values.
     * @param dpRowName the row name prefix to look for.
     * @return SQLDataProvider
     * @throws SQLException if an error occurs accessing the SQL resource.
     */
    public static SQLDataProvider createDataProvider(ResultSet results,String dpRowName)
            throws SQLException
    {
        // The new provider is filled through the same path as addToDataProvider, so both entry
        // points behave the same.
        return addToDataProvider(new SQLDataProvider(),results,dpRowName);
    }

    /**
     * Adds rows from the result set to an existing provider. A null provider is replaced by a new
     * one, so the return value is never null, and callers must keep the returned reference.
     */
    public static SQLDataProvider addToDataProvider(SQLDataProvider dp,ResultSet results,String dpRowName)
            throws SQLException
    {
        if (dp==null)
        {
            dp =new SQLDataProvider();
        }
        SimpleSQLDataProviderPopulator.populateDataProvider(dp,results,dpRowName);
        return dp;
    }

    /** Crate a data provider from the SQL result set.
     * @param results to supply the values.
     * @param grouping the data grouping for the supplied result.
     * @return SQLDataProvider
     * @throws SQLException if an error occurs accessing the SQL resource.
     * @throws DataProviderGroupingException if there is a problem with
     * the provided grouping information.
     */
    public static SQLDataProvider createDataProvider(ResultSet results,DataProviderGrouping[] grouping)
            throws SQLException,DataProviderGroupingException
    {
        // Always starts from an empty provider, so the grouping alone decides the shape of the
        // result.
        return addToDataProvider(new SQLDataProvider(), results, grouping);
    }


    /** Add data from the SQL result set to a data provider.
     * @param mdp the data provider to add to; a new one is created if null.
     * @param results to supply the values.
     * @param grouping the data grouping for the supplied result.
     * @return SQLDataProvider
     * @throws SQLException if an error occurs accessing the SQL resource.
     * @throws DataProviderGroupingException if there is a problem with
     * the provided grouping information.
     */
    public static SQLDataProvider addToDataProvider(SQLDataProvider mdp, ResultSet results, DataProviderGrouping[] grouping)
            throws SQLException,DataProviderGroupingException
    {
        // A null provider becomes a new one here, so callers passing null must use the returned
        // value.
        if (mdp==null)
        {
            mdp=new SQLDataProvider();
        }
        GroupedSQLDataProviderPopulator.populateDataProvider(mdp,results,grouping);
        return mdp;
    }


    /** Crate a forgiving {@link ReflectiveDataProvider} wrapping the supplied object.
     * @param delegate object containing the data for population.
     * @return suitable {@link DataProvider}.
     */
    public static ReflectiveDataProvider createDataProvider(Object delegate)
    {
        // Forgiving mode is the default for this overload.
        return createDataProvider(delegate,true);
    }

    /** Crate a {@link ReflectiveDataProvider} wrapping the supplied object.
     * @param delegate object containing the data for population.
     * @param forgiving forgiving mode flag for the created provider.
     * @return suitable {@link DataProvider}.
     */
    public static ReflectiveDataProvider createDataProvider(Object delegate,boolean forgiving)
    {
        return ReflectiveDataProvider.getInstance(delegate,forgiving);
    }

    /**
     * Each call builds a new compound provider. The supplied providers are handed on as given.
     */
    public static CompoundDataProvider createCompoundDataProvider(DataProvider[] providers)
    {
        CompoundDataProvider cdp=new CompoundDataProvider();
        cdp.addDataProviders(providers);
        return cdp;
    }

    /**
     * Same as the array form, but for a raw List of providers.
     */
    public static CompoundDataProvider createCompoundDataProvider(List providers)
    {
        CompoundDataProvider cdp=new CompoundDataProvider();
        cdp.addDataProviders(providers);
        return cdp;
    }

    /** Creates a nesting data provider based on a memory provider,
     * populated with the supplied string key/value pairs.
     * @param keyValuePairs the keys and values to add.
     * @return the new data provider.
     */
    public static MutableDataProvider createDataProvider(String[][] keyValuePairs)
    {
        // The memory provider is wrapped by a nesting provider, and pairs are added through the
        // wrapper. The nesting wrapper is what is returned.
        NestingDataProvider dp=new NestingDataProvider(new MemoryDataProvider());
        new DataProviderBuilder(dp).addAll(keyValuePairs);
        return dp;
    }

}
