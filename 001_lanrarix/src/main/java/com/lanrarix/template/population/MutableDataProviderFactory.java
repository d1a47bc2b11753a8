/*
 * Implemented by MemoryDataProviderFactory, which returns a new MemoryDataProvider per call.
 */
package com.lanrarix.template.population;

/**
 * Creates empty MutableDataProviders.
 */
public interface MutableDataProviderFactory {

    public MutableDataProvider create();
}
