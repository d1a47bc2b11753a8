package com.lanrarix.template.population;

import java.util.Iterator;
import java.util.Set;

/**
 * A class to apply a StringInterceptor to a given DataProvider.
 * It assumes that the DataProvider is a MemoryDataProvider, and iterates over all string values of the data provider and any sub-data providers.
 * Note: it only knows about MemoryDataProviders and Mutable DataProviders. It does not know about any other data structures.
 * @see StringInterceptorException
 *
 */
public class StringInterceptorApplicator {
    
    /**
     * Recursively apply the provided interceptor to the data (and sub) providers and all constituent string values.
     * @param dp
     * @param interceptor
     * @throws StringInterceptorException if an error was thrown by the interceptor
     */
    public static void apply(DataProvider dp, StringInterceptor interceptor) throws StringInterceptorException {
        // A null provider is a no-op. This also applies to null sub-providers met during
        // recursion.
        if(dp == null)
            return;
        
        // Every provider in the tree must be a MemoryDataProvider, including nested ones, or this
        // throws partway through.
        if(!(dp instanceof MemoryDataProvider))
            throw new IllegalArgumentException("The given data provider is not a MemoryDataProvider:" + dp.getClass().getName() + "@" + System.identityHashCode(dp));
        
        MemoryDataProvider mdp = (MemoryDataProvider)dp;
        Set keys = mdp.getStringKeys();
        if(keys != null)
            for(Iterator it = keys.iterator(); it.hasNext();) {
                String key = (String)it.next();
                // The provider is passed along so the interceptor can see or write back to the
                // data it came from.
                interceptor.process(key, mdp.getString(key), mdp);
            }
        // A provider's own strings are processed before any of its sub-providers, depth first.
        Set subProviders = mdp.getDataProviderKeys();
        if(subProviders != null)
            for(Iterator it = subProviders.iterator(); it.hasNext();) {
                String key = (String)it.next();
                int nInstances = mdp.getDataProviderCount(key);
                // Visits every instance of each key, from index 0 up to the count.
                for(int i=0; i<nInstances; ++i)
                    apply(mdp.getDataProvider(key, i), interceptor);
            }
    }
    
}
