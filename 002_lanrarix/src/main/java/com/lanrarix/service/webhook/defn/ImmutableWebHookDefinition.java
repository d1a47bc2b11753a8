package com.lanrarix.service.webhook.defn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable WebHook definition.
 * <p>
 * A definition is a model of a WebHook in the system that can be stored using persistence
 * and/or cache.
 * <p>
 * Mutable objects, based on instances of this class, are obtained using the
 * {@link #getMutableInstance()} API.
 */
public class ImmutableWebHookDefinition extends ImmutableWebHookDefinitionBase<ImmutableWebHookParam> {

	public ImmutableWebHookDefinition() {}
	
	/**
	 * Each list is copied into a new unmodifiable list of cloned params, so later changes to the
	 * mutable source do not show through this instance.
	 */
	public ImmutableWebHookDefinition(WebHookDefinition other) {
		super (other.id, other.accountEnvId, other.name, other.url, 
				other.httpMethod, other.contentType, other.httpAuthUser, other.httpAuthPw,
				other.createdTime, other.lastUpdatedTime, other.disabled, other.disabledReason,
				immutableParamClone(other.headers), immutableParamClone(other.params), 
				immutableParamClone(other.responseHeaders), immutableParamClone(other.responseParams));
	}
	
	/**
	 * A null list stays null and an empty list stays empty.
	 */
	private static List<ImmutableWebHookParam> immutableParamClone (List<WebHookDefinitionParam> other) {
		List<ImmutableWebHookParam> result = null;
		if (other != null) {
			result = new ArrayList<ImmutableWebHookParam>();
			for (WebHookParam p : other) {
				result.add(p.immutableClone());
			}
			result = Collections.unmodifiableList(result);
		}
		return result;
	}

	/**
	 * Gets a mutable copy of this webhook definition, for subsequent processing.
	 * 
	 * @return a mutable instance of this webhook definition
	 */
	public WebHookDefinition getMutableInstance() {
		// Each call returns a new, independent copy. Changes to it never reach this instance.
		return new WebHookDefinition(this);
	}

	
}
