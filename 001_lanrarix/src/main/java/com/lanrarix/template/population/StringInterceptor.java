package com.lanrarix.template.population;

/**
 * Sees each string value as it is added to a MutableDataProvider.
 */
public interface StringInterceptor {

    /**
     * @return true if this interceptor is the terminus for the value (it is not processed further)
     */
    public boolean process(String key, String value, MutableDataProvider dp) throws StringInterceptorException;
}
