/*
 * Checked exception that carries a message and, optionally, the cause of a failed account action.
 */
package com.lanrarix.service.account;

public class AccountActionFailedException extends Exception
{
    public AccountActionFailedException( String msg )
    {
        super( msg );
    }

    public AccountActionFailedException( String msg, Throwable t )
    {
        super( msg, t );
    }
}
