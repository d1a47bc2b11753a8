package com.lanrarix.service.webhook.defn;

import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Definition of a web hook for webhook definition management in the system, as well
 * as invocation.
 *
 * @param <T> either WebHookParam or ImmutableWebHookParam
 */
public interface WebHook<T extends ImmutableWebHookParam> extends ImmutableWebHook<T> {

	/**
	 * @param id the Id of the webhook
	 */
	public void setId(Long id);

	/**
	 * @param accountEnvId the Id of the account-environment to set
	 */
	public void setAccountEnvironmentId(Long accountEnvId);

	/**
	 * @param name the name to set
	 */
	public void setName(String name);
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url);
	
	/**
	 * @param httpMethod the httpMethod to set
	 */
	public void setHttpMethod(WebHookMethod httpMethod);

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(MediaType contentType);
	
	/**
	 * @param httpAuthUser the httpAuthUser to set
	 */
	public void setHttpAuthUser(String httpAuthUser);

	/**
	 * @param httpAuthPw the httpAuthPw to set
	 */
	public void setHttpAuthPw(String httpAuthPw);
	
	/**
	 * @param createdTime the createdTime to set
	 */
	public void setCreatedTime(long createdTime) ;

	/**
	 * @param lastUpdatedTime the lastUpdatedTime to set
	 */
	public void setLastUpdatedTime(long lastUpdatedTime);
	
	/**
	 * @param disabled the disabled state to set
	 */
	public void setDisabled(boolean disabled);
	
	/**
	 * @param disabledReason the disabledReason to set
	 */
	public void setDisabledReason(String disabledReason);
	
	/**
	 * @param headers the headers to set
	 */
	public void setHeaders(List<T> headers);
	
	/**
	 * @param params the params to set
	 */
	public void setParams(List<T> params);
	
	/**
	 * @param responseHeaders the responseHeaders to set
	 */
	public void setResponseHeaders(List<T> responseHeaders);
	
	/**
	 * @param responseParams the responseParams to set
	 */
	public void setResponseParams(List<T> responseParams);
	
	/**
	 * Adds a single HTTP header to this webhook's defined headers.
	 * 
	 * @param header the header to add
	 */
	public void addHeader(T header);
	
	/**
	 * Adds a single HTTP parameter to this webhook's defined parameters.
	 * 
	 * @param param the param to add
	 */
	public void addParam(T param);
	
	/**
	 * Adds a single HTTP response header to this webhook's defined response headers.
	 * 
	 * @param responseHeader the response header to add
	 */
	public void addResponseHeader(T responseHeader); 
	
	/**
	 * Adds a single HTTP response parameter to this webhook's defined response parameters.
	 * 
	 * @param responseParam the response parameter to add
	 */
	public void addResponseParam(T responseParam); 
}
