package com.lanrarix.service.webhook.defn;

/**
 * Mutable API for parameters used in webhook definitions.
 * <p>
 * May be applied to either HTTP headers or HTTP parameters.
 */
public interface WebHookParam extends ImmutableWebHookParam {

	/**
	 * @param name the name to set
	 */
	public void setName(String name);

	/**
	 * @param value the value to set
	 */
	public void setValue(String value);
	
	/**
	 * Retrieves a representation of this parameter as an immutable value
	 * 
	 * @return an immutable equivalent
	 */
	public ImmutableWebHookParam immutableClone();
}
