package com.lanrarix.service.webhook.defn;

/**
 * Immutable API for parameters used in webhook definitions.
 * 
 * May be applied to either HTTP headers or HTTP parameters.
 */
public interface ImmutableWebHookParam {

	/**
	 * @return the parameter name
	 */
	public String getName();
	
	/**
	 * @return the parameter value
	 */
	public String getValue();
	
	/**
	 * @return <code>true</code> if this is a value only parameter
	 */
	public boolean isValueOnly();
}
