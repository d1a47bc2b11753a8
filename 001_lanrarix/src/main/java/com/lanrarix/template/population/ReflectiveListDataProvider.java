/*
 * Gives indexed access to a List delegate: getDataProvider checks the index against the size,
 * fetches the element at that position and wraps it through the factory with the same forgiving
 * mode and format manager.
 */
package com.lanrarix.template.population;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.List;

/**
 * ReflectiveListDataProvider extends the ReflectiveCollectionDataProvider to provide indexed access to List delegates.
 *
 */
public class ReflectiveListDataProvider extends ReflectiveCollectionDataProvider {

    private static final Logger log = LogManager.getLogger(ReflectiveListDataProvider.class);

    protected ReflectiveListDataProvider(Object delegate, boolean forgiving, DataFormatManager dataFormatManager){
        super(delegate, forgiving, dataFormatManager);
    }

    /**
     * @see com.lanrarix.template.population.DataProvider#getDataProvider(java.lang.String, int)
     */
    public DataProvider getDataProvider(String fieldName, int idx) {
        logCall(log, "getDataProvider", fieldName, idx);
        int size = -1;
        if (delegateCollection != null) {
            size = delegateCollection.size();
            // With size 3, idx 3 throws here while idx 2 gives the third element; a negative idx
            // passes this check and fails inside List.get instead.
            if (idx >= size) {
                throw new IndexOutOfBoundsException(reflectedDelegateClass.getName() + ":" + reflectedDelegate.hashCode() + " Index:" + idx + ", Size:" + size);
            }
            // Passing dataFormatManager on means formatters set on this provider also apply to the
            // element's provider.
            return getInstance(((List) delegateCollection).get(idx), forgiving, dataFormatManager);
        } else {
            return null;
        }
    }
}
