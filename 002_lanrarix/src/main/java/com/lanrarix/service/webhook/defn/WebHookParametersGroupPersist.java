/*
 * Gathers the header, parameter and response lists of a definition through its getters and later
 * writes them back through its setters. This lets the serializer's paramsToJsonString and
 * paramsFromString store and restore these lists separately from the definition's scalar fields.
 * The lists are held as given, and any of them may be null.
 */
package com.lanrarix.service.webhook.defn;

import java.util.List;

/**
 * Holds the header and parameter lists of a {@link WebHookDefinition} as a single group, so
 * they can be serialized and later plugged back into a definition.
 */
public class WebHookParametersGroupPersist {
	
	private List<WebHookDefinitionParam> headers;
	private List<WebHookDefinitionParam> params;
	private List<WebHookDefinitionParam> responseHeaders;
	private List<WebHookDefinitionParam> responseParams;
	
	public WebHookParametersGroupPersist (WebHookDefinition wh) {
		this.headers = wh.getHeaders();
		this.params = wh.getParams();
		this.responseHeaders = wh.getResponseHeaders();
		this.responseParams = wh.getResponseParams();
	}
	
	/**
	 * Replaces all four lists on the target, setting a list to null wherever this group holds
	 * none.
	 */
	public void plugIntoWebHookDefinition(WebHookDefinition wh) {
		wh.setHeaders(headers);
		wh.setParams(params);
		wh.setResponseHeaders(responseHeaders);
		wh.setResponseParams(responseParams);
	}

	public List<WebHookDefinitionParam> getHeaders() {
		return headers;
	}

	public List<WebHookDefinitionParam> getParams() {
		return params;
	}

	public List<WebHookDefinitionParam> getResponseHeaders() {
		return responseHeaders;
	}

	public List<WebHookDefinitionParam> getResponseParams() {
		return responseParams;
	}

	public void setHeaders(List<WebHookDefinitionParam> headers) {
		this.headers = headers;
	}

	public void setParams(List<WebHookDefinitionParam> params) {
		this.params = params;
	}

	public void setResponseHeaders(List<WebHookDefinitionParam> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public void setResponseParams(List<WebHookDefinitionParam> responseParams) {
		this.responseParams = responseParams;
	}
}
