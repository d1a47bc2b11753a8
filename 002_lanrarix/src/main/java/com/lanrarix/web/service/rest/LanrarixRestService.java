package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.error.AccountEnvironmentError;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for a REST service to declare static information about that service. */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface LanrarixRestService {
    /**
     * Application area uniquely determines the API functional area...this is used for audit and stats
     * 
     * @return The application area to categorise errors and statistics under
     */
	AccountEnvironmentError.ApplicationArea value();

/**
 * Documentation visibility of the REST service
 * 
 * @return The documentation visibility, private by default
 */
	AccountEnvironmentError.DocumentationVisibility docVisibility() default AccountEnvironmentError.DocumentationVisibility.PRIVATE;
}
