/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.lanrarix.service.account;

public class AccountNotFoundException extends Exception
{
    public AccountNotFoundException( String msg )
    {
        super( msg );
    }
}
