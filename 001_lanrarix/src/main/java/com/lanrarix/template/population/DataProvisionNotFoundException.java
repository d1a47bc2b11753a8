package com.lanrarix.template.population;

/** Thrown by {@link ReflectiveDataProvider} to indicate that a data
 * request could not be resolved on the reflected object.  */
public class DataProvisionNotFoundException extends RuntimeException
{
    /**
     * These fields are protected so subclasses can read them. Each holds the reference given at
     * construction.
     */
    protected final Class reflectedDelegateClass;
    protected final Object reflectedDelegate;

    /** Construction to indicate a problem communicating with the specified
     * object.
     * @param message description of the problem
     * @param reflectedDelegate object which is being reflected
     * @param reflectedDelegateClass class of the reflected object.
     */
    public DataProvisionNotFoundException(
            String message,
            Object reflectedDelegate,
            Class reflectedDelegateClass)
    {
        // This exception has no cause. It reports a lookup that did not resolve, not a failed
        // call.
        super(message);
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
