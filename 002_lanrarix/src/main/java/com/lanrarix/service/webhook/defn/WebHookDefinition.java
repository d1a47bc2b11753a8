package com.lanrarix.service.webhook.defn;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.WebHookParameterValueProcessor;

import java.util.List;

/**
 * Mutable WebHook definition.
 * <p>
 * An instance prepared specifically for invocation (parameter replacement and so on) is
 * obtained using the
 * {@link #getReadyInstance(ImmutableWebHookDefinition, WebHookParameterValueProcessor, BinaryPayloadCollection)}
 * API.
 * <p>
 * Instances of this class are also used in management of webhook definitions within the system.
 * 
 * @see WebHookDefinitionSerializer
 */
public class WebHookDefinition extends WebHookDefinitionBase<WebHookDefinitionParam> {

	public WebHookDefinition() {}
	
	/**
	 * Package-private, so other callers obtain mutable copies through getMutableInstance.
	 */
	WebHookDefinition(ImmutableWebHookDefinition copyFrom) {
		super(copyFrom);
	}
	
	/**
	 * Constructs a instance of this WebHook definition that 
	 * is ready for invocation, having had the parameter values, header values
	 * and URL processed for this invocation.
	 * 
	 * @param prototype the prototype instance to build into
	 * @param valueProcessor the value processor for parameter replacement
	 * @param binaryCollector the payload collector for binary data used in the WebHook invocation
	 * @return a ready instance for invocation
	 * @throws WebHookParameterException if a value cannot be processed
	 */
	public static WebHookDefinition getReadyInstance(ImmutableWebHookDefinition prototype, 
			WebHookParameterValueProcessor valueProcessor,
			BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		
		// All processing is done on a copy, so the prototype, which may be the cached instance,
		// keeps its unprocessed values.
		WebHookDefinition workingWebHook = new WebHookDefinition(prototype);
		// Params are processed first, then headers, then the URL, all feeding the same binary
		// collector. Response headers and response params are left as copied. An exception part
		// way through leaves the copy partly processed; the copy is discarded because nothing is
		// returned.
		processParameterValues(workingWebHook.params, valueProcessor, binaryCollector);
		processParameterValues(workingWebHook.headers, valueProcessor, binaryCollector);
		workingWebHook.setUrl(valueProcessor.process(workingWebHook.getUrl(), binaryCollector));
		return workingWebHook;
	}
	
	private static void processParameterValues(List<WebHookDefinitionParam> params, 
			WebHookParameterValueProcessor valueProcessor,
			BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		
		if (params != null) {
			for (WebHookDefinitionParam p : params) {
				// The copied lists cannot be resized, but their elements are fresh objects, so
				// values can be set in place.
				p.setValue(valueProcessor.process(p.getValue(), binaryCollector));
			}
		}
	}
}
