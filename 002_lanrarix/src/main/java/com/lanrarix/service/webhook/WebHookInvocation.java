package com.lanrarix.service.webhook;

import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookParam;
import com.lanrarix.service.webhook.preparation.WebHookParameterValueProcessor;
import com.lanrarix.service.webhook.preparation.WebHookResultsCollector;

/**
 * Contains the definition used for a web hook invocation. Derived from an original webhook
 * definition, this class contains extra binary data provided from parameters that must be supplied
 * as Files.
 */
public class WebHookInvocation {
	private final WebHookDefinition preparedWebHook;
	private final WebHookResultsCollector resultsCollector;
	private final BinaryPayloadCollection binaryPayloadCollection = new BinaryPayloadCollection();

	/**
	 * Attempt to create all information required to perform the webhook
	 *
	 * @param webhook
	 * @param valueSupplier
	 * @param resultsCollector
	 * @throws WebHookParameterException
	 */
	public WebHookInvocation(ImmutableWebHookDefinition webhook, WebHookParameterValueProcessor valueSupplier,
			WebHookResultsCollector resultsCollector) throws WebHookParameterException {
		this.preparedWebHook = WebHookDefinition.getReadyInstance(webhook, valueSupplier, binaryPayloadCollection);
		this.resultsCollector = resultsCollector;
	}

	public WebHookDefinition getPreparedWebHook() {
		return preparedWebHook;
	}

	public WebHookResultsCollector getResultsCollector() {
		return resultsCollector;
	}

	public void addBinaryPayload(WebHookParam param, BinaryPayloadCollection.BinaryPayload payload) {
		binaryPayloadCollection.add(param.getName(), payload);
	}

	public boolean hasBinaryPayload(WebHookParam param) {
		return binaryPayloadCollection.hasBinaryPayload(param.getValue());
	}

	public BinaryPayloadCollection.BinaryPayload getBinaryPayload(WebHookParam param) {
		BinaryPayloadCollection.BinaryPayload result = binaryPayloadCollection.get(param.getValue());
		return result;
	}
}
