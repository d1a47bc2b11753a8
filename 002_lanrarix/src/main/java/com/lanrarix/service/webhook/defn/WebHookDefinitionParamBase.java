package com.lanrarix.service.webhook.defn;

/**
 * Name and value shared by the webhook parameter classes.
 *
 * @param <T> the parameter API the subclass stands for
 */
public abstract class WebHookDefinitionParamBase<T> implements WebHookParam {

	protected String name;
	protected String value;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}
}
