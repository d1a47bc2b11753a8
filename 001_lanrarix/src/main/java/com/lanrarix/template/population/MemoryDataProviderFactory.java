package com.lanrarix.template.population;

/**
 * A factory that produces MemoryDataProviders.
 */
public class MemoryDataProviderFactory implements MutableDataProviderFactory {

    /**
     * Every call returns a new, independent provider.
     */
    public MutableDataProvider create() {
        return new MemoryDataProvider();
    }
}
