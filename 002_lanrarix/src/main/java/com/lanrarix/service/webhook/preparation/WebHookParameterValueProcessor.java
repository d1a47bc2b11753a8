package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;

/**
 * handles the definition of header or query parameter and applying the field 
 * substitution
 */
public interface WebHookParameterValueProcessor {

	/**
	 * actually perform the processing
	 * 
	 * @param definition the value to be substituted
	 * @param binaryCollector any binary values to be used by call
	 * 
	 * @return the constructed string
	 * 
	 * @throws WebHookParameterException
	 */
	public String process(String definition, BinaryPayloadCollection binaryCollector) throws WebHookParameterException;
	
	/**
	 * validate the input definition
	 * 
	 * @param definition
	 * @throws WebHookParameterException
	 */
	public void validate(String definition) throws WebHookParameterException;
}
