/*
 * Resolves webhook field tokens against a render DataProvider, which is wrapped in a
 * NestingDataProvider unless it already is one. String keys are tried before boolean keys,
 * booleans are returned as "true" or "false", and unknown keys give null. Validation accepts every
 * token list.
 */
package com.lanrarix.web.service.common.destination.webhook;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer;
import com.lanrarix.service.webhook.preparation.FieldLookup;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.NestingDataProvider;

import java.util.List;

/**
 * field lookup for data provider fields
 */
public class DataProviderFieldLookup implements FieldLookup {
	
	private final DataProvider dp;
	
	public DataProviderFieldLookup(DataProvider dp) {
		this.dp = wrap(dp);
	}
	
	/**
	 * Skips wrapping when the provider is already a NestingDataProvider, so it is never wrapped
	 * twice.
	 */
	private DataProvider wrap(DataProvider dp) {
		DataProvider wrapped = dp;
		if (!(wrapped instanceof NestingDataProvider)) {
			wrapped = new NestingDataProvider(wrapped);
		}
	    return wrapped;
	}

	@Override
	public boolean hasValueFor(FieldDefinitionTokenizer.Token key) {
		return dp.hasStringKey(key.getValue()) || dp.hasBooleanKey(key.getValue());
	}

	@Override
	public String getValue(FieldDefinitionTokenizer.Token key,
                           BinaryPayloadCollection binaryPayloadCollection) {
		String result = null;
		// A key present as both a string and a boolean yields the string value.
		if (dp.hasStringKey(key.getValue())){
			result = dp.getString(key.getValue());
		} else if (dp.hasBooleanKey(key.getValue())){
			result = String.valueOf(dp.getBoolean(key.getValue()));
		}
		return result;
	}

	@Override
	public void validate(List<FieldDefinitionTokenizer.Token> tokens) throws WebHookParameterException {
		//no-op			
	}
	

}
