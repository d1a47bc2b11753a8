package com.lanrarix.service.webhook.defn;

import java.util.List;

/**
 * Read-only view of a web hook definition.
 *
 * @param <T> either ImmutableWebHookParam or WebHookDefinitionParam
 */
public interface ImmutableWebHook<T extends ImmutableWebHookParam> {

	/**
	 * The constant names are what the serializer writes for the HTTP method and what it reads back
	 * with valueOf. Renaming a constant therefore makes stored definitions unreadable. Reading is
	 * case-sensitive: "post", or any method not listed here, fails with an exception.
	 */
	public enum WebHookMethod { POST, GET, PUT };
	
	/**
	 * @return the Id of the webhook
	 */
	public Long getId();
	
	/**
	 * @return the Id of the account-environment this webhook is associated with
	 */
	public Long getAccountEnvironmentId();
	
	/**
	 * @return the name of the web hook
	 */
	public String getName();
	
	/**
	 * @return the invocation URL (absolute)
	 */
	public String getUrl();
	
	/**
	 * @return the HTTP method for invocation
	 */
	public WebHookMethod getHttpMethod();
	
	/**
	 * @return the content type of the invocation call, used for the data posted with
	 * the call.
	 */
	public String getContentType();
	
	/**
	 * @return the HTTP authorization user, if used, else null
	 */
	public String getHttpAuthUser();
	
	/**
	 * @return the HTTP authorization password, if used, else null
	 */
	public String getHttpAuthPw();
	
	/**
	 * @return the creation timestamp
	 */
	public long getCreatedTime();
	
	/**
	 * @return the last updated timestamp
	 */
	public long getLastUpdatedTime();
	
	/**
	 * @return <code>true</code> if this webhook has been disabled.
	 */
	public boolean isDisabled();
	
	/**
	 * @return a reason for the webhook being disabled, for reference.
	 */
	public String getDisabledReason();
	
	/**
	 * @return a list of HTTP headers used for the invocation
	 */
	public List<T> getHeaders();
	
	/**
	 * @return a list of HTTP parameters used for the invocation
	 */
	public List<T> getParams();
	
	/**
	 * @return a list of HTTP headers retrieved from the invocation response
	 */
	public List<T> getResponseHeaders();
	
	/**
	 * @return a list of HTTP parameters retrieved from the invocation response
	 */
	public List<T> getResponseParams();
}
