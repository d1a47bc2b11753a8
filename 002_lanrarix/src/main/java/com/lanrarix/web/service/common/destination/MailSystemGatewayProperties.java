/*
 * Holds one mail gateway's connection, retry, header and size settings in package-visible final
 * fields, which the transport executor reads directly. The one-argument constructor resolves each
 * setting from ServiceProperties in two steps: the plain key falls back to the built-in default,
 * and the key prefixed with the gateway name falls back to that result. The other constructors
 * take explicit connection values and fill the remaining settings from the defaults. Every
 * constructor passes its values on to the full constructor. toString masks the password.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.web.service.init.ServiceProperties;

public class MailSystemGatewayProperties {

	/**
	 * Retry counts are extra attempts: retryingConnect loops i from 0 up to and including this
	 * value, so 2 allows up to 3 connect attempts.
	 */
	private static final int DEFAULT_CONNECT_RETRY_MAX_TIMES = 2;
	/**
	 * Bounds of the random pause between connect attempts, computed as min + random * (max - min),
	 * so 5000 and 20000 give a pause from 5000 up to just under 20000 ms.
	 */
	private static final int DEFAULT_CONNECT_RETRY_MIN_WAIT_MILLIS  = 5000;
	private static final int DEFAULT_CONNECT_RETRY_MAX_WAIT_MILLIS  = 20000;
	/**
	 * When true, every connect attempt after the first closes the thread's transport and creates a
	 * new one before connecting.
	 */
	private static final boolean DEFAULT_CONNECT_RETRY_REBUILD_TRANSPORT = true;

	/**
	 * Like the connect count, this counts extra attempts: doSendTask tries a message up to 3 times
	 * when this is 2.
	 */
	private static final int DEFAULT_SEND_RETRY_MAX_TIMES = 2;
	
	private static final boolean DEFAULT_CUSTOM_HEADERS_ADD = true;
	private static final String DEFAULT_CUSTOM_HEADERS_NAME = "X-DWS-Tag-1";
	
	/**
	 * The timeout is kept as a String, like host and port, rather than parsed here.
	 */
	private static final String DEFAULT_TIMEOUT = "10000";
	
	private static final int DEFAULT_MAX_MESSAGE_SIZE_MB = 20;
	
	private static final boolean DEFAULT_USE_SSL = false;
	private static final boolean DEFAULT_USE_AUTH = true;
	private static final boolean DEFAULT_USE_STARTTLS = true;

	/**
	 * Used as the prefix for per-gateway property overrides and as the tag in executor log lines.
	 */
	final String gatewayName;
	
	final int mailConnectRetryMaxTimes;
	final int mailConnectRetryMinWaitMillis;
	final int mailConnectRetryMaxWaitMillis;
	final boolean mailConnectRetryRebuildTransport;

	final int mailSendRetryMaxTimes;	
	
	final boolean propertyAddMailHeaders;
	final String propertyCustomMailHeaderName;
	
	// Configuration variables
	final String timeout;
	final String defaultFromAddr;
	final String host;
	final String port;
	final String username;
	final String password;


	final boolean ssl;
	final boolean auth;
	final boolean starttls;
	final int maxMessageSizeMb;

	/**
	 * Example for gateway "gw1" and setting mail.host: "mail.host" is read with null as fallback,
	 * then "gw1.mail.host" is read with that result as fallback. from, host, port, user and pw
	 * have no built-in default and stay null when neither key supplies a value.
	 */
	public MailSystemGatewayProperties(final String gatewayName) {
		this(gatewayName,
				getOverridableInt(gatewayName, "mail.connect.retry.maxTimes", DEFAULT_CONNECT_RETRY_MAX_TIMES),
				getOverridableInt(gatewayName, "mail.connect.retry.minWaitMillis", DEFAULT_CONNECT_RETRY_MIN_WAIT_MILLIS),
				getOverridableInt(gatewayName, "mail.connect.retry.maxWaitMillis", DEFAULT_CONNECT_RETRY_MAX_WAIT_MILLIS),
				getOverridableBoolean(gatewayName, "mail.connect.retry.rebuildTransport", DEFAULT_CONNECT_RETRY_REBUILD_TRANSPORT),
				getOverridableInt(gatewayName, "mail.send.retry.maxTimes", DEFAULT_SEND_RETRY_MAX_TIMES),
				getOverridableBoolean(gatewayName, "mail.customHeaders.add", DEFAULT_CUSTOM_HEADERS_ADD),
				getOverridableString(gatewayName, "mail.customHeaders.name", DEFAULT_CUSTOM_HEADERS_NAME),
				getOverridableString(gatewayName, "mail.timeout", DEFAULT_TIMEOUT),
				getOverridableString(gatewayName, "mail.from", null),
				getOverridableString(gatewayName, "mail.host", null),
				getOverridableString(gatewayName, "mail.port", null),
				getOverridableString(gatewayName, "mail.user", null),
				getOverridableString(gatewayName, "mail.pw", null),
				getOverridableBoolean(gatewayName, "mail.ssl", DEFAULT_USE_SSL),
				getOverridableBoolean(gatewayName, "mail.auth", DEFAULT_USE_AUTH),
				getOverridableBoolean(gatewayName, "mail.starttls", DEFAULT_USE_STARTTLS),
				getOverridableInt(gatewayName, "mail.maxsize", DEFAULT_MAX_MESSAGE_SIZE_MB)
		);
	}
	
	public MailSystemGatewayProperties(
			final String gatewayName,
			final int mailConnectRetryMaxTimes,
			final int mailConnectRetryMinWaitMillis,
			final int mailConnectRetryMaxWaitMillis,
			final boolean mailConnectRetryRebuildTransport,
			final int mailSendRetryMaxTimes,
			final boolean propertyAddMailHeaders,
			final String propertyCustomMailHeaderName,
			final String timeout,
			final String defaultFromAddr, final String host, final String port,
			final String username, final String password,
			final boolean ssl,	final boolean auth,	final boolean starttls,
			final int maxMessageSizeMb
			) {
		
		this.gatewayName = gatewayName;
		this.mailConnectRetryMaxTimes = mailConnectRetryMaxTimes;
		this.mailConnectRetryMinWaitMillis = mailConnectRetryMinWaitMillis;
		this.mailConnectRetryMaxWaitMillis = mailConnectRetryMaxWaitMillis;
		this.mailConnectRetryRebuildTransport = mailConnectRetryRebuildTransport;
		this.mailSendRetryMaxTimes = mailSendRetryMaxTimes;
		this.propertyAddMailHeaders = propertyAddMailHeaders;
		this.propertyCustomMailHeaderName = propertyCustomMailHeaderName;
		this.timeout = timeout;
		this.defaultFromAddr = defaultFromAddr;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.ssl = ssl;
		this.auth = auth;
		this.starttls = starttls;
		this.maxMessageSizeMb = maxMessageSizeMb;
	}
	
	/**
	 * Uses ssl false, auth true and starttls true, then goes through the next constructor for the
	 * retry and header defaults.
	 */
	public MailSystemGatewayProperties(
			final String gatewayName,
			final String timeout, final String defaultFromAddr,
			final String host, final String port, final String username,
			final String password, final int maxMsgSizeMb
			) {
		this(gatewayName, 
				timeout, defaultFromAddr,
				host, port, username,
				password, 
				DEFAULT_USE_SSL, DEFAULT_USE_AUTH, DEFAULT_USE_STARTTLS, 
				maxMsgSizeMb);
	}
	
	/**
	 * Retry counts, waits, transport rebuild and custom-header settings come from the class
	 * defaults here, not from ServiceProperties.
	 */
	public MailSystemGatewayProperties(
			final String gatewayName,
			final String timeout, final String defaultFromAddr,
			final String host, final String port, final String username,
			final String password,
			final boolean useSSL, final boolean useAuth, final boolean useStartTLS,
			final int maxMsgSizeMb) {
		this(gatewayName, 
				DEFAULT_CONNECT_RETRY_MAX_TIMES,
				DEFAULT_CONNECT_RETRY_MIN_WAIT_MILLIS,
				DEFAULT_CONNECT_RETRY_MAX_WAIT_MILLIS,
				DEFAULT_CONNECT_RETRY_REBUILD_TRANSPORT,
				DEFAULT_SEND_RETRY_MAX_TIMES,
				DEFAULT_CUSTOM_HEADERS_ADD,
				DEFAULT_CUSTOM_HEADERS_NAME,
				timeout, defaultFromAddr,
				host, port, username,
				password, 
				useSSL, useAuth, useStartTLS, 
				maxMsgSizeMb);
	}

	
	
	
	
	/**
	 * The gateway-specific key wins when present; otherwise the general key's value, or
	 * defaultVal, is returned.
	 */
	private static int getOverridableInt(final String providerName, final String name, final int defaultVal) {
		final int genVal = ServiceProperties.getInt(name, defaultVal);
		return ServiceProperties.getInt(providerName + "." + name, genVal);	
	}

	private static boolean getOverridableBoolean(final String providerName, final String name, final boolean defaultVal) {
		final boolean genVal = ServiceProperties.getBoolean(name, defaultVal);
		return ServiceProperties.getBoolean(providerName + "." + name, genVal);	
	}

	private static String getOverridableString(final String providerName, final String name, final String defaultVal) {
		final String genVal = ServiceProperties.getString(name, defaultVal);
		return ServiceProperties.getString(providerName + "." + name, genVal);	
	}

	@Override
	public String toString() {
		// Each password character other than a line terminator becomes X, so only its length
		// shows. A null password prints as null.
		return "MailSystemGatewayProperties [providerName=" + gatewayName + ", mailConnectRetryMaxTimes="
				+ mailConnectRetryMaxTimes + ", mailConnectRetryMinWaitMillis="
				+ mailConnectRetryMinWaitMillis + ", mailConnectRetryMaxWaitMillis="
				+ mailConnectRetryMaxWaitMillis + ", mailConnectRetryRebuildTransport="
				+ mailConnectRetryRebuildTransport + ", mailSendRetryMaxTimes="
				+ mailSendRetryMaxTimes + ", propertyAddMailHeaders=" + propertyAddMailHeaders
				+ ", propertyCustomMailHeaderName=" + propertyCustomMailHeaderName + ", timeout="
				+ timeout + ", defaultFromAddr=" + defaultFromAddr + ", host=" + host + ", port="
				+ port + ", username=" + username + ", password="
				+ (password == null ? null : password.replaceAll(".", "X")) + ", maxMessageSizeMb="
				+ maxMessageSizeMb + "]";
	}
	
}
