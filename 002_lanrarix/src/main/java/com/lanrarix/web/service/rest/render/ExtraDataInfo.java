/*
 * Carrier with final fields for an access key, submitted form values, a provider id and a custom
 * response provider; the constructor stores each reference as given, so the form map is shared
 * with whoever built it.
 */
package com.lanrarix.web.service.rest.render;

import java.util.Map;

public class ExtraDataInfo {
	private final String accessKey;
	private final Map<String, String> formData;
	private final String providerId;
	private final RenderCustomResponseProvider customResponseProvider;
	
	public ExtraDataInfo (String accessKey, Map<String, String> formData, String providerId, 
			RenderCustomResponseProvider customResponseProvider) {
		super();
		this.accessKey = accessKey;
		this.formData = formData;
		this.providerId = providerId;
		this.customResponseProvider = customResponseProvider;
	}
	public String getAccessKey() {
		return accessKey;
	}
	public Map<String, String> getFormData() {
		return formData;
	}
	public String getProviderId() {
		return providerId;
	}
	public RenderCustomResponseProvider getCustomResponseProvider() {
		return customResponseProvider;
	}	
}
