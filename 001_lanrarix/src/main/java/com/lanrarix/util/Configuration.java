package com.lanrarix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration settings bean for settings to initialise Lanrarix<br>
 * <p>
 * These settings basically define a template for a properties file that all settings must be included in.
 * <p>
 * To use these settings:<br>
 * 1) create an empty Configuration bean<br>
 * 2) set the required settings<br>
 * 3) pass this to a Lanrarix client class that depends upon the settings
 */
public class Configuration {

    /**
     * Property to hold the product key
     */
    public static String P_KEY = "lanrarix.key";

    /**
     * Property to hold the site that is linked to the key held in <code>P_KEY</code>
     */
    public static String P_SITE = "lanrarix.site";

    /**
     * Property for the location of the template store<br>
     * Standard value is ./templatestore
     */
    public static String P_TEMPLATE_STORE_LOCATION = "lanrarix.template.store.location";

    /**
     * Property to hold the override configuration value for the pool converter<br>
     * Standard value is 1
     */
    public static String P_CONVERTER_POOL_CONFIG = "lanrarix.document.converter.pool.config.override";

    /**
     * Property for the location of the OpenOffice installation<br>
     */
    public static String P_OFFICE_LOCATION = "lanrarix.openoffice.location";

    /**
     * Property for a prefix to signify the start of a plain text field<br>
     * Standard value is &lt;&lt;
     */
    public static String P_PLAIN_FIELD_PREFIX = "lanrarix.analyzer.field.plainText.prefix";

    /**
     * Property for a suffix to signify the end of a plain text field<br>
     * Standard value is &gt;&gt;
     */
    public static String P_PLAIN_FIELD_SUFFIX = "lanrarix.analyzer.field.plainText.suffix";

    /**
     * Property to determine if field markup will be processed<br>
     * Standard value is true
     */
    public static String P_FIELD_MARKUP_ENABLED = "lanrarix.populator.field.markup.process";


    /**
     * the properties that this configuration will contain
     */
    private final Properties properties = new Properties();

    /**
     * Construct an empty configuration
     */
    public Configuration() {
    }

    /**
     * Construct a standard configuration with the given key, site and office location.<br>
     * if you have no key and site leave them null
     *
     * @param key - the lanrarix key
     * @param site - the lanrarix site
     * @param officeLocationDir - the location of OpenOffice
     */
    public Configuration(String key, String site, String officeLocationDir) {
        // Defaults are applied first, then overridden. A null key, site or location removes that
        // property instead of storing it.
        this(getStandardConfiguration());
        setKeyAndSite(key, site);
        setOfficeLocation(officeLocationDir);
    }

    /**
     * Convenience clone constructor.<br>
     * It will shallow clone all of the entries into the standard properties collection.
     * @param properties - the properties with which to initialise this configuration
     */
    public Configuration (Properties properties) {
        // A null argument gives an empty configuration. Only direct entries are copied; values are
        // shared, and a Properties defaults chain is not included.
        if (properties != null) {
            Iterator it = properties.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                this.properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Set the key and site for the installation of lanrarix that will be used<br>
     * A leading "lanrarix.key=" or "lanrarix.site=" is stripped from the values.
     *
     * @param key - the key
     * @param site - the site
     * @return this
     */
    public Configuration setKeyAndSite(String key, String site) {
        // Example: "lanrarix.key=ABC" is stored as "ABC", so a line pasted from a properties file
        // also works.
        if(key!=null && key.startsWith("lanrarix.key=")) {
            key = key.substring("lanrarix.key=".length());
        }
        if(site != null && site.startsWith("lanrarix.site=")) {
            site = site.substring("lanrarix.site=".length());
        }
        setProperty(P_KEY, key);
        setProperty(P_SITE, site);
        return this;
    }

    /**
     * Sets the OpenOffice Installation directory
     *
     * @param location - the directory OpenOffice is installed in
     * @return this
     */
    public Configuration setOfficeLocation(String location) {
        setProperty(P_OFFICE_LOCATION, location);
        return this;
    }

    /**
     * Set the converter pool configuration for lanrarix<br>
     * This sets the property controlling which converter pool configuration lanrarix will use.
     * @param configuration - to use
     * @return this
     */
    public Configuration setConverterPoolConfiguration(String configuration) {
        setProperty(P_CONVERTER_POOL_CONFIG, configuration);
        return this;
    }

    /**
     * Set the location where templates for the server will be saved
     * @param path - a qualified path for the template area for the Lanrarix Server<br>
     *   eg - c:/temp/templates
     *
     * @return this
     */
    public Configuration setTemplateStoreLocation(String path) {
        setProperty(P_TEMPLATE_STORE_LOCATION, path);
        return this;
    }

    /**
     * Set a property in the underlying properties that configures this object<br>
     * Properties can be set to null to remove them
     *
     * @param key - the key for the property
     * @param value - the value for the property
     * @return this
     */
    public Configuration setProperty(String key, String value) {
        // Properties rejects null values, so null is treated as removal. A null key still throws.
        if (value == null) {
            properties.remove(key);
        } else {
          properties.put(key, value);
        }
        return this;
    }

    /**
     * Returns the engine defaults for properties
     *
     * @return the default properties
     */
    public static Properties getStandardConfiguration() {

        // define standard defaults
        Properties p = new Properties();

        // All defaults are strings because Properties holds string settings.
        p.setProperty(P_CONVERTER_POOL_CONFIG, "1");

        p.setProperty(P_TEMPLATE_STORE_LOCATION, "./templatestore");

        p.setProperty(P_FIELD_MARKUP_ENABLED, "true");
        p.setProperty(P_PLAIN_FIELD_PREFIX, "<<");
        p.setProperty(P_PLAIN_FIELD_SUFFIX, ">>");

        return p;
    }

    /** copy Engine defaults and returns those defaults as a configuration bean */
    public static Configuration standard() {
        // getStandardConfiguration() builds a new Properties on each call, so changes to one
        // configuration do not reach others.
        return new Configuration(getStandardConfiguration());
    }

    /** @return a copy of the properties making up this configuration. To access a property value use the P_ variables */
    public Properties getProperties() {
        // The clone is a separate table, so changes to the result do not alter this configuration.
        return (Properties)properties.clone();
    }
}
