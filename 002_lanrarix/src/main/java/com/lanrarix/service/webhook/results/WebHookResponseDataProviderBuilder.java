package com.lanrarix.service.webhook.results;

import com.lanrarix.template.population.DataProviderBuilder;

/**
 * Data provider builder for web hook responses, able to hold the raw response content.
 */
public class WebHookResponseDataProviderBuilder extends DataProviderBuilder {


	/**
	 * Every processor stores the decoded reply under this key, next to any parsed fields.
	 */
	public static final String KEY_RESPONSE_RAW = "RESPONSE_RAW";

	public WebHookResponseDataProviderBuilder() {
		super();
	}

	/**
	 * Adds an entry for raw (unprocessed) response content
	 */
	public WebHookResponseDataProviderBuilder addResponseRaw(String value) {
		add(KEY_RESPONSE_RAW, value);
		return this;
	}

}
