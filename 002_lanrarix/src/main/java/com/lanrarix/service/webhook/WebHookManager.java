package com.lanrarix.service.webhook;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.data.Database;
import com.lanrarix.service.webhook.cache.WebHookCache;
import com.lanrarix.service.webhook.defn.ImmutableWebHook;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionSerializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ws.rs.core.MediaType;

/**
 * Webhook definitions of the service database (table account_env_web_hook, see
 * db/schema-webhook.sql), served through {@link WebHookCache}. An environment missing from the
 * cache has its definitions read from the database and put into the cache; without a database
 * only the cache is searched.
 */
public class WebHookManager implements WebHookManagerAccessor {

	@Override
	public ImmutableWebHookDefinition getByName(AccountEnvironment accountEnv, String name) throws SQLException {
		ImmutableWebHookDefinition result = WebHookCache.get(accountEnv, name);
		if (result == null && Database.isInitialised()) {
			loadAccountEnv(accountEnv);
			result = WebHookCache.get(accountEnv, name);
		}
		return result;
	}

	/**
	 * Puts every definition of the environment into the cache. The headers, parameters and
	 * response lists are kept in the params column as the JSON of WebHookParametersGroupPersist.
	 */
	private static void loadAccountEnv(AccountEnvironment accountEnv) throws SQLException {
		Connection con = Database.getConnection();
		try {
			PreparedStatement st = con.prepareStatement("select * from account_env_web_hook where account_env_id = ?");
			st.setLong(1, accountEnv.getId());
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				ImmutableWebHookDefinition whd = fromRow(rs);
				WebHookCache.put(accountEnv, whd.getName(), whd);
			}
			Database.close(rs);
			st.close();
		} finally {
			con.close();
		}
	}

	private static ImmutableWebHookDefinition fromRow(ResultSet rs) throws SQLException {
		WebHookDefinition wh = new WebHookDefinition();
		wh.setId(rs.getLong("id"));
		wh.setAccountEnvironmentId(rs.getLong("account_env_id"));
		wh.setName(rs.getString("name"));
		wh.setUrl(rs.getString("url"));
		wh.setHttpMethod(ImmutableWebHook.WebHookMethod.valueOf(rs.getString("http_method")));
		wh.setContentType(MediaType.valueOf(rs.getString("content_type")));
		wh.setHttpAuthUser(rs.getString("http_auth_user"));
		wh.setHttpAuthPw(rs.getString("http_auth_pw"));
		wh.setCreatedTime(rs.getLong("created"));
		wh.setLastUpdatedTime(rs.getLong("last_updated"));
		wh.setDisabled(rs.getBoolean("disabled"));
		wh.setDisabledReason(rs.getString("disabled_reason"));
		String params = rs.getString("params");
		if (params != null) {
			WebHookDefinitionSerializer.paramsFromString(params).plugIntoWebHookDefinition(wh);
		}
		return new ImmutableWebHookDefinition(wh);
	}
}
