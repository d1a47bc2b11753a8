package com.lanrarix.template.population;

/**
 * A factory that produces SQLDataProviders.
 *
 *
 */
public class SQLDataProviderFactory implements MutableDataProviderFactory {

    /**
     * Every call returns a new, independent provider.
     */
    public MutableDataProvider create() {
        return new SQLDataProvider();
    }
}
