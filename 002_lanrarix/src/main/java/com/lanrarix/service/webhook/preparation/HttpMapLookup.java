/*
 * Serves field values from a map of names to value lists, keyed by the field token's value with
 * its prefix already removed.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;

import java.util.List;
import java.util.Map;

/**
 * adapt the http map to be consumable by the {@link FieldLookup}
 */
public class HttpMapLookup implements FieldLookup {

	private final Map<String, List<String>> lookup;
	public HttpMapLookup(Map<String, List<String>> lookup) {
		this.lookup = lookup;
	}
	
	@Override
	public boolean hasValueFor(Token key) {
		return lookup.containsKey(key.getValue());
	}

	@Override
	public String getValue(Token key, BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		String result = null;
		List<String> values = lookup.get(key.getValue());
		if (values != null && !values.isEmpty()) {
			// Only the first value of a multi-valued entry is used; a missing or empty list gives
			// null.
			result = values.get(0);
		}
		return result;
	}

	/**
	 * Places no requirements on the tokens.
	 */
	@Override
	public void validate(List<Token> tokens) throws WebHookParameterException {
	}

}
