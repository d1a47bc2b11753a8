/*
 * Sixteen protected fields that are not final hold a webhook definition, so subclasses can assign
 * them. The getters return each field as stored. The lists are handed out by reference, so the
 * object stays unchanged only as long as nobody alters the lists passed in.
 */
package com.lanrarix.service.webhook.defn;

import java.util.List;

/**
 * Fields and getters shared by the immutable and the mutable webhook definitions.
 *
 * @param <T> the parameter type held in the header and parameter lists
 */
public class ImmutableWebHookDefinitionBase<T extends ImmutableWebHookParam> implements ImmutableWebHook<T> {

	/**
	 * The ids are boxed and may be null, and the getters return that null; unboxing it into a long
	 * throws NullPointerException.
	 */
	protected Long id;
	protected Long accountEnvId;
	protected String name;
	protected String url;
	protected WebHookMethod httpMethod;
	protected String contentType;
	protected String httpAuthUser;
	protected String httpAuthPw;
	protected long createdTime;
	protected long lastUpdatedTime;
	protected boolean disabled;
	protected String disabledReason;
	/**
	 * All four lists share the type T, and any of them may be null, for example after the
	 * no-argument constructor.
	 */
	protected List<T> headers;
	protected List<T> params;
	protected List<T> responseHeaders;
	protected List<T> responseParams;

	/**
	 * Leaves every reference null, the times at 0 and disabled false until a subclass assigns
	 * them.
	 */
	public ImmutableWebHookDefinitionBase() {}

	public ImmutableWebHookDefinitionBase(Long id, Long accountEnvId, String name, String url,
			WebHookMethod httpMethod, String contentType, String httpAuthUser, String httpAuthPw,
			long createdTime, long lastUpdatedTime, boolean disabled, String disabledReason,
			List<T> headers, List<T> params, List<T> responseHeaders, List<T> responseParams) {
		this.id = id;
		this.accountEnvId = accountEnvId;
		this.name = name;
		this.url = url;
		this.httpMethod = httpMethod;
		this.contentType = contentType;
		this.httpAuthUser = httpAuthUser;
		this.httpAuthPw = httpAuthPw;
		this.createdTime = createdTime;
		this.lastUpdatedTime = lastUpdatedTime;
		this.disabled = disabled;
		this.disabledReason = disabledReason;
		this.headers = headers;
		this.params = params;
		this.responseHeaders = responseHeaders;
		this.responseParams = responseParams;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public Long getAccountEnvironmentId() {
		return accountEnvId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public WebHookMethod getHttpMethod() {
		return httpMethod;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getHttpAuthUser() {
		return httpAuthUser;
	}

	@Override
	public String getHttpAuthPw() {
		return httpAuthPw;
	}

	@Override
	public long getCreatedTime() {
		return createdTime;
	}

	@Override
	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	@Override
	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public String getDisabledReason() {
		return disabledReason;
	}

	@Override
	public List<T> getHeaders() {
		// Returns the stored list itself, so a caller's change also changes this definition.
		return headers;
	}

	@Override
	public List<T> getParams() {
		return params;
	}

	@Override
	public List<T> getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public List<T> getResponseParams() {
		return responseParams;
	}
}
