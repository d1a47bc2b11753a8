package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.error.AccountEnvironmentError;

/**
 * Interface for REST services to implement which provide the correct
 * {@link com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea}
 */
public interface ApplicationAreaProvider {

    /**
     * Tells shared code which application area to file this service's errors and statistics under.
     */
    public AccountEnvironmentError.ApplicationArea getApplicationArea();
}
