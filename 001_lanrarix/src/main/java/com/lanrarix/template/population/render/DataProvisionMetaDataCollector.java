/*
 * Stores this record in a ThreadLocal, so each thread reads and writes only its own instance. The
 * static methods set, failNotFound, failFetchError and failRendererError each overwrite the whole
 * record through setAll. Suggestions can then be appended, and the name term attached afterwards.
 * Readers call get() and use the instance getters. hasFailed decides failure from the presence of
 * a short error message.
 */
package com.lanrarix.template.population.render;

import com.lanrarix.template.analysis.ParsedField;

/**
 * Per-thread record of the outcome of the most recent data provider fetch:
 * the value found, the delegate and container involved, and on failure the
 * error type, message, suggestions and exception.
 */
public class DataProvisionMetaDataCollector {

    /**
     * Each thread's first get() creates an empty collector, so get() never returns null.
     */
    private static final ThreadLocal THREAD_LOCAL_INSTANCE = new ThreadLocal() {
        protected Object initialValue() {
            return new DataProvisionMetaDataCollector();
        }
    };

    public static DataProvisionMetaDataCollector get() {
        return (DataProvisionMetaDataCollector)THREAD_LOCAL_INSTANCE.get();
    }

    /**
     * Sets all nine fields to null, leaving a state in which hasFailed is false.
     */
    public static void clear() {
        setAll(null, null, null, null, null, null, null, null, null);
    }

    /**
     * The error fields are set to null here, so a successful fetch erases any earlier failure on
     * this thread.
     */
    public static void set(Object value, Class valueClass, Class delegateClass, Object delegate) {
        setAll(value, valueClass, delegateClass, delegate, null, null, null, null, null);
    }

    /**
     * The value and value class are nulled because nothing was found. Only the delegate side and
     * the error details are kept.
     */
    public static void failNotFound(Class delegateClass, Object delegate, String shortErrorMessage, String[] errorSuggestions) {
        setAll(null, null, delegateClass, delegate, shortErrorMessage, errorSuggestions, DataProvisionErrorType.ERROR_NOT_FOUND, null, null);
    }

    public static void failFetchError(Class delegateClass, Object delegate, String shortErrorMessage, String[] errorSuggestions, Throwable failureException) {
        setAll(null, null, delegateClass, delegate, shortErrorMessage, errorSuggestions, DataProvisionErrorType.ERROR_FETCH_EXCEPTION, failureException, null);
    }

    /**
     * Unlike the other failures this one keeps the fetched value and its class, since the fetch
     * itself succeeded.
     */
    public static void failRendererError(Object value, Class valueClass, Class delegateClass, Object delegate, String shortErrorMessage, String[] errorSuggestions, Throwable failureException) {
        setAll(value, valueClass, delegateClass, delegate, shortErrorMessage, errorSuggestions, DataProvisionErrorType.ERROR_RENDERER_FAILED, failureException, null);
    }

    /**
     * Every call replaces all fields, nameTerm included, which is always passed as null by the
     * callers shown. A name term must therefore be set with setNameTerm after set or any fail
     * method, or it will be lost.
     */
    private static void setAll(Object value, Class valueClass, Class delegateClass, Object delegate, String shortErrorMessage, String[] errorSuggestions, DataProvisionErrorType errorType, Throwable failureException, ParsedField.NameTerm nameTerm) {
        DataProvisionMetaDataCollector data = get();
        data.value = value;
        data.valueClass = valueClass;
        data.delegateClass = delegateClass;
        // The delegate is stored under the name container and read back with getContainer.
        data.container = delegate;
        data.shortErrorMessage = shortErrorMessage;
        data.errorSuggestions = errorSuggestions;
        data.errorType = errorType;
        data.failureException = failureException;
        data.nameTerm = nameTerm;
    }

    /**
     * Each call copies the array into one a slot longer and puts the suggestion last. For example,
     * null becomes [s], and [a, b] becomes [a, b, s].
     */
    public static void addErrorSuggestion(String suggestion) {
        DataProvisionMetaDataCollector data = get();
        if (data.errorSuggestions == null) {
            data.errorSuggestions = new String[1];
        } else {
            String[] newSuggestions = new String[data.errorSuggestions.length + 1];
            System.arraycopy(data.errorSuggestions, 0, newSuggestions, 0, data.errorSuggestions.length);
            data.errorSuggestions = newSuggestions;
        }
        data.errorSuggestions[data.errorSuggestions.length - 1] = suggestion;
    }

    private Class delegateClass;
    private Object value;
    private Class valueClass;
    private Object container;
    private String shortErrorMessage;
    private String[] errorSuggestions;
    private DataProvisionErrorType errorType;
    private Throwable failureException;
    private ParsedField.NameTerm nameTerm;

    public Class getDelegateClass() {
        return delegateClass;
    }

    public Object getValue() {
        return value;
    }

    public Class getValueClass() {
        return valueClass;
    }

    public Object getContainer() {
        return container;
    }

    public Throwable getFailureException() {
        return failureException;
    }

    public String[] getErrorSuggestions() {
        return errorSuggestions;
    }

    public String getShortErrorMessage() {
        return shortErrorMessage;
    }

    /**
     * Failure is judged only by a non-null short message on the calling thread's record, so a fail
     * call with a null message still reads as not failed.
     */
    public static boolean hasFailed() {
        return get().shortErrorMessage != null;
    }

    /**
     * hasFailed reads the calling thread's record while errorType is read from this instance. The
     * two agree only when this instance came from get() on the same thread.
     */
    public boolean failedDueToNotFound() {
        return hasFailed() && DataProvisionErrorType.ERROR_NOT_FOUND.equals(errorType);
    }

    public boolean failedDueToFetchError() {
        return hasFailed() && DataProvisionErrorType.ERROR_FETCH_EXCEPTION.equals(errorType);
    }

    public ParsedField.NameTerm getNameTerm() {
        return nameTerm;
    }

    public void setNameTerm(ParsedField.NameTerm nameTerm) {
        this.nameTerm = nameTerm;
    }

    /**
     * Error fields are left out, so a failed record prints only its value, delegate, container and
     * name term.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(DataProvisionMetaDataCollector.class.getName());
        sb.append(" value=[").append(value == null ? "<null>" : value);
        sb.append("] valueClass=[").append(valueClass == null ? "<null>" : valueClass.getName());
        sb.append("] delegateClass=[").append(delegateClass == null ? "<null>" : delegateClass.getName());
        sb.append("] container=[").append(container == null ? "<null>" : container);
        sb.append("] nameTerm=[").append(nameTerm == null ? "<null>" : nameTerm.toString());
        sb.append("]");
        return sb.toString();
    }
}
