/*
 * Reports no value for any field: hasValueFor is always false, getValue returns null and validate
 * accepts every token list, whatever parameter list the constructor receives.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;

import java.util.List;

public class WebHookParametersFieldLookup implements FieldLookup {

	public WebHookParametersFieldLookup(
			List<WebHookDefinitionParam> webHookParam) {
	}

	@Override
	public boolean hasValueFor(Token key) {
		return false;
	}

	@Override
	public String getValue(Token key,
			BinaryPayloadCollection binaryPayloadCollection) {
		return null;
	}

	@Override
	public void validate(List<Token> tokens) throws WebHookParameterException {

	}

}
