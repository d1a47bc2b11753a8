package com.lanrarix.document.converter.pool;

import com.lanrarix.util.ssl.SSLClientSocketSettings;

/** 
 * This convenience class wraps properties for a converter pool instance describing
 * an off-box converter, an local converter, etc.  Unset values fall back to the
 * parent properties, if any.
 */
class ConverterPoolProperties {

    private String officeConverterClass;
    private String hostname;
    private Integer port;
    private String path;
    private String description;
    private SSLClientSocketSettings sslSettings;
    /**
     * Getters other than getDescription return the parent's value when the local one is null.
     * Lookup walks up the chain to the nearest ancestor that has the value set.
     */
    private ConverterPoolProperties parentProperties;
    
    /**
     * Default ctor
     */
    public ConverterPoolProperties() {
        // With no parent, getters return only locally set values.
        this(null);
    }
    
    /**
     * ctor for global-only properties group.
     */
    public ConverterPoolProperties(ConverterPoolProperties parent) {
        parentProperties = parent;
    }
    
    /**
     * Networked converter
     */
    public ConverterPoolProperties(String hostname,Integer port,SSLClientSocketSettings sslSettings,String officeConverterClass, ConverterPoolProperties parent) {
        // Path stays null, so getPath resolves through the parent.
        this.hostname = hostname;
        this.port = port;
        this.officeConverterClass = officeConverterClass;
        this.parentProperties = parent;
        this.sslSettings = sslSettings;
    }

    /**
     * Local converter
     */
    public ConverterPoolProperties(String path, String officeConverterClass, ConverterPoolProperties parent) {
        // Hostname, port and SSL settings stay null, so they resolve through the parent.
        this.path = path;
        this.officeConverterClass = officeConverterClass;
        this.parentProperties = parent;
    }

    /**
     * @return the hostname to use for this converter pool (RPC/network type only)
     */
    public String getHostname() {
		// For example, a child with no hostname under a parent set to "a" returns "a", while a
		// child set to "b" returns "b".
		return (hostname == null && parentProperties != null) ? parentProperties.getHostname() : hostname; 
	}
    
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	/**
	 * @return the classname of the office converter 
	 */
	public String getOfficeConverterClass() {
		return (officeConverterClass == null  && parentProperties != null) ? parentProperties.getOfficeConverterClass() : officeConverterClass;
	}
	
	public void setOfficeConverterClass(String officeConverterClass) {
		this.officeConverterClass = officeConverterClass;
	}

    /**
     * @return the local path used for this converter pool (local type only)
     */
    public String getPath() {
        return (path == null && parentProperties != null) ? parentProperties.getPath() : path; 
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    
	/**
	 * @return the port used for this converter pool
	 */
	public Integer getPort() {
		return (port == null && parentProperties != null) ? parentProperties.getPort() : port; 
	}

	public void setPort(Integer port) {
		this.port = port;
	}
    public String getDescription() {
        // The description is never inherited from the parent.
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    
    public SSLClientSocketSettings getSslSettings() {
        return (sslSettings == null && parentProperties != null) ? parentProperties.getSslSettings() : sslSettings;
    }
    public void setSslSettings(SSLClientSocketSettings sslProtocol) {
        this.sslSettings = sslProtocol;
    }
}
