package com.lanrarix.template.population;

/**
 * A named grouping of SQL result rows into nested providers.
 */
public interface DataProviderGrouping {

    public String getName();

    public Discriminator getDiscriminator();

    public String[] getFields();
}
