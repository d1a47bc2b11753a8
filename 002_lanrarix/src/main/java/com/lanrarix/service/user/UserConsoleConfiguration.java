/*
 * Holds configuration in two independently set groups. ClientItems carries console messages,
 * endpoint and subscription plan lists, tracking identifiers, free-trial notice settings and a
 * nested TemplateSettings; ServerOnlyItems carries a region ID, an activation plan code and an
 * activation token. Every class here is a plain mutable bean with a no-argument constructor and
 * getter/setter pairs, so each field stays null until its setter runs, and nothing validates or
 * defaults a value.
 */
package com.lanrarix.service.user;

import com.lanrarix.aws.s3.region.LanrarixEndPoint;

import java.util.List;

/**
 * Dynamic configuration items to be delivered to the client-side pieces. This
 * may include configuration items that are not directly used by the client-side
 * itself but are already potentially displayed there for other reasons.
 * <P>
 */
public class UserConsoleConfiguration {

	/**
	 * Either group is null until its setter is called, so callers must check before reaching into
	 * it.
	 */
	private ClientItems clientItems;
	private ServerOnlyItems serverOnlyItems;

	public ClientItems getClientItems() {
		return clientItems;
	}

	public void setClientItems(ClientItems clientItems) {
		this.clientItems = clientItems;
	}

	public ServerOnlyItems getServerOnlyItems() {
		return serverOnlyItems;
	}

	public void setServerOnlyItems(ServerOnlyItems serverOnlyItems) {
		this.serverOnlyItems = serverOnlyItems;
	}

	/**
	 * Upload limits and accepted types for templates; the Integer limits are nullable, so an unset
	 * limit reads as null rather than zero, and unboxing it would throw.
	 */
	public static class TemplateSettings {
		/**
		 * Limits named in megabytes; the single and batch limits are independent, and nothing ties
		 * one to the other.
		 */
		private Integer templateUploadMaxMb;
		private Integer templateUploadBatchMaxMb;
		private List<String> allowedTypes;

		public List<String> getAllowedTypes() {
			return allowedTypes;
		}

		/**
		 * Stores the caller's list itself, not a copy, so later changes to that list show through
		 * the getter.
		 */
		public void setAllowedTypes(List<String> allowedTypes) {
			this.allowedTypes = allowedTypes;
		}

		public Integer getTemplateUploadMaxMb() {
			return templateUploadMaxMb;
		}

		public void setTemplateUploadMaxMb(Integer templateUploadMaxMb) {
			this.templateUploadMaxMb = templateUploadMaxMb;
		}

		public Integer getTemplateUploadBatchMaxMb() {
			return templateUploadBatchMaxMb;
		}

		public void setTemplateUploadBatchMaxMb(
				Integer templateUploadBatchMaxMb) {
			this.templateUploadBatchMaxMb = templateUploadBatchMaxMb;
		}
	}

	public static class ClientItems {
		private String consoleMessagePreLogin;
		private String consoleMessageAccountsView;
		/**
		 * Both list fields keep whatever list the setter received, including null, without copying
		 * it.
		 */
		private List<LanrarixEndPoint> lanrarixEndPoints;
		private String subscriptionEndpointName;
		private List<UserConsoleBillingPlan> subscriptionPlans;
		private String environmentName;
		private String analyticsId;
		private String inspectletId;
		/**
		 * Held as a String, not a Boolean; this class neither parses nor checks its value.
		 */
		private String customSampleDataEnabled;

		private String freeTrialExpiringMsg;
		/**
		 * Nullable day count; no range is enforced, so zero or negative values pass through
		 * unchanged.
		 */
		private Integer freeTrialExpiringDisplayDaysBefore;

		/**
		 * Nested settings object, null until setTemplateSettings is called.
		 */
		private TemplateSettings templateSettings;

		public String getConsoleMessagePreLogin() {
			return consoleMessagePreLogin;
		}

		public void setConsoleMessagePreLogin(String consoleMessagePreLogin) {
			this.consoleMessagePreLogin = consoleMessagePreLogin;
		}

		public String getConsoleMessageAccountsView() {
			return consoleMessageAccountsView;
		}

		public void setConsoleMessageAccountsView(
				String consoleMessageAccountsView) {
			this.consoleMessageAccountsView = consoleMessageAccountsView;
		}

		public List<LanrarixEndPoint> getLanrarixEndPoints() {
			return lanrarixEndPoints;
		}

		public void setLanrarixEndPoints(
				List<LanrarixEndPoint> lanrarixEndPoints) {
			this.lanrarixEndPoints = lanrarixEndPoints;
		}

		public List<UserConsoleBillingPlan> getSubscriptionPlans() {
			return subscriptionPlans;
		}

		public void setSubscriptionPlans(
				List<UserConsoleBillingPlan> subscriptionPlans) {
			this.subscriptionPlans = subscriptionPlans;
		}

		public String getSubscriptionEndpointName() {
			return subscriptionEndpointName;
		}

		public void setSubscriptionEndpointName(
				String subscriptionEndpointName) {
			this.subscriptionEndpointName = subscriptionEndpointName;
		}

		public String getEnvironmentName() {
			return environmentName;
		}

		public void setEnvironmentName(String environmentName) {
			this.environmentName = environmentName;
		}

		public String getAnalyticsId() {
			return analyticsId;
		}

		public void setAnalyticsId(String analyticsId) {
			this.analyticsId = analyticsId;
		}

		public String getInspectletId() {
			return inspectletId;
		}

		public void setInspectletId(String inspectletId) {
			this.inspectletId = inspectletId;
		}

		public String getCustomSampleDataEnabled() {
			return customSampleDataEnabled;
		}

		public void setCustomSampleDataEnabled(
				String customSampleDataEnabled) {
			this.customSampleDataEnabled = customSampleDataEnabled;
		}

		public String getFreeTrialExpiringMsg() {
			return freeTrialExpiringMsg;
		}

		public void setFreeTrialExpiringMsg(String freeTrialExpiringMsg) {
			this.freeTrialExpiringMsg = freeTrialExpiringMsg;
		}

		public Integer getFreeTrialExpiringDisplayDaysBefore() {
			return freeTrialExpiringDisplayDaysBefore;
		}

		public void setFreeTrialExpiringDisplayDaysBefore(
				Integer freeTrialExpiringDisplayDaysBefore) {
			this.freeTrialExpiringDisplayDaysBefore = freeTrialExpiringDisplayDaysBefore;
		}

		public TemplateSettings getTemplateSettings() {
			return templateSettings;
		}

		public void setTemplateSettings(TemplateSettings templateSettings) {
			this.templateSettings = templateSettings;
		}
	}

	/**
	 * Server-side group, kept in its own object so it can be set or left null apart from
	 * ClientItems.
	 */
	public static class ServerOnlyItems {
		private String lanrarixRegionId;
		private String activationPlanCode;
		/**
		 * Plain String, with no masking or encoding applied in this class.
		 */
		private String activationACToken;

		public String getLanrarixRegionId() {
			return lanrarixRegionId;
		}

		public void setLanrarixRegionId(String lanrarixRegionId) {
			this.lanrarixRegionId = lanrarixRegionId;
		}

		public String getActivationPlanCode() {
			return activationPlanCode;
		}

		public void setActivationPlanCode(String activationPlanCode) {
			this.activationPlanCode = activationPlanCode;
		}

		public String getActivationACToken() {
			return activationACToken;
		}

		public void setActivationACToken(String activationACToken) {
			this.activationACToken = activationACToken;
		}

	}
}
