package com.lanrarix.service.webhook;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;

import java.sql.SQLException;

/**
 * A basic accessor interface to pick up a web hook definition for a given name
 */
public interface WebHookManagerAccessor {
	/**
	 * Retrieve a webhook by its name from storage
	 *
	 * @param accountEnv
	 *            - account environment owning the web hook
	 * @param name
	 *            - web hook lookup name
	 * @return ImmutableWebHookDefinition
	 * @throws SQLException
	 */
	ImmutableWebHookDefinition getByName(AccountEnvironment accountEnv, String name) throws SQLException;
}
