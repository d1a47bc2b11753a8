/*
 * Contract for turning a service result into a custom JAX-RS Response, given the request's
 * ExtractInfo and the user.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.service.user.User;
import com.lanrarix.web.service.common.ServiceResult;

import javax.ws.rs.core.Response;

public interface RenderResponseCustomiser {

	public Response getCustomisedResponse(ServiceResult result, RenderRestfulService.ExtractInfo refs, User user);
	
}
