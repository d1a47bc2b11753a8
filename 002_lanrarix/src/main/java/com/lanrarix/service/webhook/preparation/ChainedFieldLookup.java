package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * a lookup that when getValue is called goes through the chain of lookups
 * and returns the value from the first lookup where hasValueFor returns true
 * 
 */
public class ChainedFieldLookup implements FieldLookup {
	/**
	 * Insertion order is priority order: the earliest lookup that reports a value wins.
	 */
	private final List<FieldLookup> chain = new ArrayList<FieldLookup>();
	
	public ChainedFieldLookup add(FieldLookup lookup) {
		chain.add(lookup);
		return this;
	}

	public boolean hasValueFor(Token key) {
		boolean has = false;
		for (FieldLookup fl : chain) {
			if (fl.hasValueFor(key)) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * Returns null when no lookup has the key, which is always the case for an empty chain.
	 */
	public String getValue(Token key, BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		String value = null;
		for (FieldLookup fl : chain) {
			if (fl.hasValueFor(key)) {
				value = fl.getValue(key, binaryCollector);
				break;
			}
		}
		return value;
	}

	/**
	 * Every lookup validates, not only the first; the first exception stops the rest.
	 */
	public void validate(List<Token> tokens) throws WebHookParameterException {
		for (FieldLookup fl : chain) {
			fl.validate(tokens);
		}
	}

}
