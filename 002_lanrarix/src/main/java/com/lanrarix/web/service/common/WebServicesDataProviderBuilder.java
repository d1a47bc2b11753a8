/*
 * Builds data providers for web services with the base64 image string interceptor registered at
 * construction.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.template.population.DataProviderBuilder;

public class WebServicesDataProviderBuilder extends DataProviderBuilder {

    public WebServicesDataProviderBuilder() {
        super.addStringInterceptor(WebServicesB64ImageStringInterceptor.getInstance(), true);
    }

}
