package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;

import java.util.List;

/**
 * provides access to a name:value lookup
 */
public interface FieldLookup {
	
	/**
	 * @param key
	 * @return true if there is a value available for the given key
	 */
	public boolean hasValueFor(Token key);
	
	/**
	 * @param key
	 * @param binaryCollector
	 * 
	 * @return the value to be used for the given field (previously checked
	 *         by validate)
	 * @throws WebHookParameterException
	 */
	public String getValue(Token key, BinaryPayloadCollection binaryCollector) throws WebHookParameterException;

	/**
	 * checks the given set of field keys, ensuring those required are available
	 * 
	 * @param tokens (fields and constants)
	 * @throws WebHookParameterException
	 */
	public void validate(List<Token> tokens) throws WebHookParameterException;
}
