/*
 * Adds setters and list-append methods to the definition fields, giving a mutable definition whose
 * parameter type is WebHookDefinitionParam whatever T is bound to. The copy constructor takes the
 * scalar fields straight from an immutable definition and passes null lists to the parent. It then
 * fills the four lists with newly built parameter objects, so rewriting a copy's parameter values
 * does not alter the source definition's parameters.
 */
package com.lanrarix.service.webhook.defn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;

public class WebHookDefinitionBase<T extends ImmutableWebHookParam> extends ImmutableWebHookDefinitionBase<WebHookDefinitionParam> implements WebHook<WebHookDefinitionParam> {

	public WebHookDefinitionBase() {}
	
	public WebHookDefinitionBase(ImmutableWebHookDefinition other) {
		super (other.id, other.accountEnvId, other.name, other.url, 
				other.httpMethod, other.contentType, other.httpAuthUser, other.httpAuthPw,
				other.createdTime, other.lastUpdatedTime, other.disabled, other.disabledReason, 
				null, null, null, null);
		// The lists are rebuilt here rather than passed to super because the source holds
		// ImmutableWebHookParam lists while this class stores WebHookDefinitionParam; a null
		// source list stays null.
		headers = mutableParamClone(other.headers);
		params = mutableParamClone(other.params); 
		responseHeaders = mutableParamClone(other.responseHeaders);
		responseParams = mutableParamClone(other.responseParams);
	}
	
	/**
	 * Copies the name and value of each entry into a new WebHookDefinitionParam, keeping the
	 * order; a null name stays null, so a value-only entry stays value-only. The result is an
	 * unmodifiable wrapper: values can be rewritten through each element's setter, but the list
	 * itself cannot be resized.
	 */
	private static List<WebHookDefinitionParam> mutableParamClone (List<ImmutableWebHookParam> other) {
		List<WebHookDefinitionParam> result = null;
		if (other != null) {
			result = new ArrayList<WebHookDefinitionParam>();
			for (ImmutableWebHookParam p : other) {
				result.add(new WebHookDefinitionParam(p.getName(), p.getValue()));
			}
			result = Collections.unmodifiableList(result);
		}
		return result;
	}
	
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public void setAccountEnvironmentId(Long accountEnvId) {
		this.accountEnvId = accountEnvId;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public void setHttpMethod(WebHookMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	@Override
	public void setContentType(MediaType contentType) {
		// Stores the media type's string form, so getContentType returns text such as
		// application/json, which the serializer compares as text.
		this.contentType = contentType.toString();
	}
	
	@Override
	public void setHttpAuthUser(String httpAuthUser) {
		this.httpAuthUser = httpAuthUser;
	}

	@Override
	public void setHttpAuthPw(String httpAuthPw) {
		this.httpAuthPw = httpAuthPw;
	}

	@Override
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	@Override
	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	@Override
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public void setDisabledReason(String disabledReason) {
		this.disabledReason = disabledReason;
	}

	@Override
	public void setHeaders(List<WebHookDefinitionParam> headers) {
		this.headers = headers;
	}

	@Override
	public void setParams(List<WebHookDefinitionParam> params) {
		this.params = params;
	}
	
	@Override
	public void setResponseHeaders(List<WebHookDefinitionParam> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	@Override
	public void setResponseParams(List<WebHookDefinitionParam> responseParams) {
		this.responseParams = responseParams;
	}

	/**
	 * Creates the list on first use, so a definition built with the no-arg constructor can collect
	 * entries one at a time; the three add methods below work the same way.
	 */
	@Override
	public void addHeader(WebHookDefinitionParam header) {
		if (headers == null) {
			headers = new ArrayList<WebHookDefinitionParam>();
		}
		headers.add(header);
	}

	@Override
	public void addParam(WebHookDefinitionParam param) {
		if (params == null) {
			params = new ArrayList<WebHookDefinitionParam>();
		}
		params.add(param);
	}
	
	@Override
	public void addResponseHeader(WebHookDefinitionParam resposeHeader) {
		if (responseHeaders == null) {
			responseHeaders = new ArrayList<WebHookDefinitionParam>();
		}
		responseHeaders.add(resposeHeader);
	}

	@Override
	public void addResponseParam(WebHookDefinitionParam responseParam) {
		if (responseParams == null) {
			responseParams = new ArrayList<WebHookDefinitionParam>();
		}
		responseParams.add(responseParam);
	}
}
