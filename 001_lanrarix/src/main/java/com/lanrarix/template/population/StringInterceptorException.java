package com.lanrarix.template.population;

/**
 * This exception is thrown by a StringInterceptor.
 * @see StringInterceptor
 * @see StringInterceptorApplicator
 *
 */
public class StringInterceptorException extends Exception {
    /**
     * Set only at construction. No setter exists.
     */
    private boolean isClientError; //is there an error in the data provider/ string interceptor?
    
    public StringInterceptorException(String message, Throwable cause, boolean isClientError){
        super(message, cause);
        this.isClientError = isClientError;
    }
    
    public StringInterceptorException(String message, boolean isClientError) {
        super(message);
        this.isClientError = isClientError;
    }       
    
    public StringInterceptorException(Throwable cause, boolean isClientError){
        super(cause);
        this.isClientError = isClientError;
    }
    
    public boolean isClientError() {
        return this.isClientError;
    }
}
