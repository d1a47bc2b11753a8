package com.lanrarix.template.population;

/**
 * Populates a template with the data of a DataProvider.
 */
public interface Populator {

    public void setDataProvider(DataProvider dp);
}
