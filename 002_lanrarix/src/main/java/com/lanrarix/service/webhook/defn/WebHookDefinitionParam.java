package com.lanrarix.service.webhook.defn;

public class WebHookDefinitionParam extends WebHookDefinitionParamBase<WebHookParam> {

	public WebHookDefinitionParam() {}
	
	/**
	 * A null name makes this a value-only parameter.
	 */
	public WebHookDefinitionParam(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Construct a value-only webhook parameter.
	 * <p>
	 * @see {@link #isValueOnly()}
	 * @param value the value for the parameter
	 */
	public WebHookDefinitionParam(String value) {
		this.value = value;
	}
	
	/**
	 * This parameter is consider value-only when the field {@link #name} is null  
	 */
	@Override
	public boolean isValueOnly() {
		return name == null;
	}

	@Override
	public WebHookDefinitionParam immutableClone() {
		// Returns a new mutable instance with the same name and value. Nothing is shared with this
		// one.
		return new WebHookDefinitionParam(this.name, this.value);
	}

}
