package com.lanrarix.document.converter.pool;

/**
 * Details the status of a single pool group.
 */
public class ConverterPoolGroupStatus {

    /** total number of converters in the pool */
	private int converterCountTotal;
	/** number of those converters online */
    private int converterCountOnline;
    /** number of those converters offline */
    private int converterCountOffline;
    /** number of those converters currently in use */
    private int converterCountInUse;
    
    /** The number of seconds that the whole converter pool system has been running for */
    private long uptimeSeconds;
    
    /**
     * Default ctor
     */
	public ConverterPoolGroupStatus() {
	}

    /**
     * Construct the pool status from the counts of converters
     * @param converterCountOnline the number of converters online
     * @param converterCountOffline the number of converters offline
     * @param converterCountInUse the number of converters in use
     * @param uptimeSeconds the uptime, in seconds
     */
    public ConverterPoolGroupStatus(int converterCountOnline, int converterCountOffline, int converterCountInUse, long uptimeSeconds) {
        // In-use converters are part of the online count and are not added again. For example, 3
        // online (1 in use) plus 2 offline gives a total of 5.
        this.converterCountTotal = converterCountOnline + converterCountOffline;
        this.converterCountOnline = converterCountOnline;
        this.converterCountOffline = converterCountOffline;
        this.converterCountInUse = converterCountInUse;
        this.uptimeSeconds = uptimeSeconds;
    }

    /**
     * @return the number of converters in the pool
     */
    public int getConverterCountTotal() {
		return converterCountTotal;
	}
    
    /**
     * @return the total number of 'good' (online) converters in the pool
     */
    public int getConverterCountOnline() {
        return converterCountOnline;
    }
    
    /**
     * @return the total number of converters in use, not yet returned back to the pool
     */
    public int getConverterCountInUse() {
        return converterCountInUse;
    }
    
    /**
     * @return  the total number of 'bad' (offline) converters in the pool
     */
    public int getConverterCountOffline() {
        return converterCountOffline;
    }
    
    /**
     * Setters are independent. Changing the online or offline count does not recompute the total.
     */
    public void setConverterCountTotal(int converterCountTotal) {
        this.converterCountTotal = converterCountTotal;
    }
    
    public void setConverterCountOnline(int converterCountOnline) {
        this.converterCountOnline = converterCountOnline;
    }
    
    public void setConverterCountOffline(int converterCountOffline) {
        this.converterCountOffline = converterCountOffline;
    }

    public void setConverterCountInUse(int converterCountInUse) {
        this.converterCountInUse = converterCountInUse;
    }

    
    /**
     * @return the number of seconds that the converter pool system has been running for
     */
    public long getUptimeSeconds() {
        return uptimeSeconds;
    }

    /**
     * Set the time that the converter pool has been running for
     * @param uptimeSeconds the uptime time, in seconds
     */
    public void setUptimeSeconds(long uptimeSeconds) {
        this.uptimeSeconds = uptimeSeconds;
    }

}
