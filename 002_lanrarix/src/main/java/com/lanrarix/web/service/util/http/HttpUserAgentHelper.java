package com.lanrarix.web.service.util.http;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.StringUtilities;

/**
 * Builds the User-Agent the services send on outgoing HTTP calls.
 */
public class HttpUserAgentHelper {

	private static final String PRODUCT = "Lanrarix-Services";

	/**
	 * For example "Lanrarix-Services/4.1 (env ab12)": the version part is left out when no version
	 * name is set, the environment part when there is no environment.
	 */
	public static String getUserAgent(AccountEnvironment accountEnv, String servicesVersionName) {
		StringBuilder sb = new StringBuilder(PRODUCT);
		if (!StringUtilities.isEmpty(servicesVersionName)) {
			sb.append('/').append(servicesVersionName);
		}
		if (accountEnv != null && !StringUtilities.isEmpty(accountEnv.getIdPublic())) {
			sb.append(" (env ").append(accountEnv.getIdPublic()).append(')');
		}
		return sb.toString();
	}
}
