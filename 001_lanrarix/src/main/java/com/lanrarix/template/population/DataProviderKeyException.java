package com.lanrarix.template.population;

/** Thrown to indicate a bad data provider key. */
public class DataProviderKeyException extends Exception
{
    /** Exception with a simple message.
     * @param message
     */
    public DataProviderKeyException(String message)
    {
        // Carries a message only, with no cause.
        super(message);
    }
}
