package com.lanrarix.template.population;

/** Thrown by {@link ReflectiveDataProvider} to indicate a problem calling the
 * underlying object. This runtime exception wraps and underlying Exception or
 * Error encountered while calling methods on the underlying object.
 */
public class DataProvisionFetchException extends RuntimeException
{
    /**
     * These fields hold references taken at construction, not copies. Later changes to the
     * delegate are therefore visible through the getters.
     */
    private final Class reflectedDelegateClass;
    private final Object reflectedDelegate;

    /** Construction to indicate a problem communicating with the specified
     * object.
     * @param message description of the problem
     * @param cause to be thrown as the exception cause
     * @param reflectedDelegate object which is being reflected
     * @param reflectedDelegateClass class of the reflected object.
     */
    public DataProvisionFetchException(
            String message,
            Throwable cause,
            Object reflectedDelegate,
            Class reflectedDelegateClass )
    {
        // Being a RuntimeException, this passes through reflective calls without being declared.
        // The cause is available through getCause().
        super(message,cause);
        this.reflectedDelegate = reflectedDelegate;
        this.reflectedDelegateClass = reflectedDelegateClass;
    }

    /** Returns delegate at time that exception was created.
     * @return
     */
    public Object getReflectedDelegate()
    {
        return reflectedDelegate;
    }

    /** Returns delegate class at time that exception was created.
     * @return
     */
    public Class getReflectedDelegateClass()
    {
        return reflectedDelegateClass;
    }
}
