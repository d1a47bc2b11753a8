/*
 * Builds a parameter value by tokenizing the definition with the configured delimiters and joining
 * the constant text with the values the FieldLookup gives for each field. validate runs the same
 * tokenizing and hands the tokens to the lookup, so syntax errors surface at validation as well as
 * at processing.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;
import com.lanrarix.util.StringUtilities;

import java.util.List;

public class FieldSubstitutingValueProcessor implements WebHookParameterValueProcessor {

	private final FieldLookup fieldLookup;
	private final String fieldDelimOpen;
	private final String fieldDelimClose;
	
	public FieldSubstitutingValueProcessor(FieldLookup fieldLookup, String delimOpen, String delimClose) {
		this.fieldLookup = fieldLookup;
		fieldDelimOpen = delimOpen;
		fieldDelimClose = delimClose;
	}
	
	
	@Override
	public String process(String definition, BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		String result = null;
		// A definition that StringUtilities.isEmpty reports as empty yields null, not an empty
		// string.
		if (!StringUtilities.isEmpty(definition)) {
			List<Token> tokens = FieldDefinitionTokenizer.tokenize(definition, fieldDelimOpen, fieldDelimClose);
			StringBuilder sb = new StringBuilder();
			for (Token t : tokens) {
				if (t.isField()) {
					// fields without a value are left out
					if (fieldLookup.hasValueFor(t)) {
						sb.append(fieldLookup.getValue(t, binaryCollector));
					}
				}
				else {
					sb.append(t.getValue());
				}
			}
			// Null is also returned when nothing was appended, for example a definition made only
			// of fields that have no value.
			if (sb.length() != 0) {
				result = sb.toString();
			}
		}
		return result;
	}

	@Override
	public void validate(String definition) throws WebHookParameterException {
		if (StringUtilities.isEmpty(definition)) {
			return;
		}
		List<Token> tokens = FieldDefinitionTokenizer.tokenize(definition, fieldDelimOpen, fieldDelimClose);
		fieldLookup.validate(tokens);
	}

}
