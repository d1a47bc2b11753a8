package com.lanrarix.template.population.format;

/**
 * Formats a value of a Java object as the string a template shows.
 */
public interface DataFormatter {

    public String format(Class type, Object value, String lookupName, Class delegateClass);
}
