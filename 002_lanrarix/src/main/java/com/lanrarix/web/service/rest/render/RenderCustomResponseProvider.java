/*
 * Contract for building a custom JAX-RS Response from a service result, the account environment
 * and a format exception string.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.ServiceResult;

import javax.ws.rs.core.Response;

public interface RenderCustomResponseProvider {

	Response getCustomisedResponse(ServiceResult serviceResult, AccountEnvironment accountEnv, String formatException);

}
