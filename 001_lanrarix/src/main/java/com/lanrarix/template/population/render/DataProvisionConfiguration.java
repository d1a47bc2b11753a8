/*
 * Keeps, for each thread, two flags telling data providers whether going past a null value and a
 * missing key count as errors. Callers use static accessors that act on the calling thread's own
 * instance.
 */
package com.lanrarix.template.population.render;

/**
 * Carries information with respect to how a particular data provider should handle
 * null delegates and invalid field names.  
 */
public class DataProvisionConfiguration {

    /**
     * One configuration instance per thread.
     */
    private static final ThreadLocal THREAD_LOCAL_INSTANCE = new ThreadLocal() {
        // Each thread lazily gets a fresh instance with both flags false.
        protected Object initialValue() {
            return new DataProvisionConfiguration();
        }
    };

    private static DataProvisionConfiguration get() {
        return (DataProvisionConfiguration)THREAD_LOCAL_INSTANCE.get();
    }

    /**
     * Resets the calling thread's flags to false, the same state a new thread starts in, so
     * settings don't carry over to later work on a reused thread.
     */
    public static void clear() {
        DataProvisionConfiguration data = get();
        data.fetchBeyondNullIsError = false;
        data.keyNotFoundIsError = false;
    }

    private boolean fetchBeyondNullIsError;
    private boolean keyNotFoundIsError;

    public static boolean isFetchBeyondNullIsError() {
        return get().fetchBeyondNullIsError;
    }

    public static boolean isKeyNotFoundIsError() {
        return get().keyNotFoundIsError;
    }

    /**
     * Reports the flags of this instance, which is not necessarily the calling thread's.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(DataProvisionConfiguration.class.getName());
        sb.append(" fetchBeyondNullIsError=").append(fetchBeyondNullIsError);
        sb.append(", keyNotFoundIsError=").append(keyNotFoundIsError);
        return sb.toString();
    }

}
