/*
 * Defines the email sending modes a plan can grant. Each constant checks a list of destination
 * addresses against the account's own address and returns null when allowed or an error message
 * when not. AccountProductPlan.validateEmailAddresses picks the constant and calls validate, and
 * EMAIL_DOMAIN also reads a configured list of closed domains through ServiceProperties.
 */
package com.lanrarix.service.account.plan;

import com.lanrarix.web.service.init.ServiceProperties;

public enum EmailDestinationType {
	EMAIL_SELF() {
		public String validate(String accountEmail, String[] emailDests) {
			boolean foreignEmail = false;
			// A null account email or list passes and null entries are skipped; any other address
			// that differs, ignoring case, fails.
			if (accountEmail != null && emailDests != null) {
				for (String dest : emailDests) {
					if (dest != null && !accountEmail.equalsIgnoreCase(dest)) {
						foreignEmail = true;
						break;
					}
				}
			}
			
			return foreignEmail ? "You are only permitted to email yourself" : null;
		}
	},
	EMAIL_DOMAIN() {
		public String validate(String accountEmail, String[] emailDests) {
			String validationError = null;
			if (accountEmail != null && emailDests != null) {
				String accountEmailDomain = getEmailDomain(accountEmail);
				
				for (String dest : emailDests) {
					String destEmailDomain = getEmailDomain(dest);
					
					if (accountEmail.equalsIgnoreCase(dest)) {
						// Always allow to send to self...
						continue;
					}
					
					if (!accountEmailDomain.equalsIgnoreCase(destEmailDomain)) {
						validationError = "You may only email to the same email domain as yours.  Invalid:" + dest;
						break;
					} else if (isLimitedDomain(destEmailDomain)) {
						validationError = "You are not authorised to email general users in the domain:" + destEmailDomain + ".  Invalid:" + dest;
						break;
					}
				}
			}
			
			return validationError;
		}
		
		private boolean isLimitedDomain(String domain) {
			boolean limited = false;
			String[] limitedEmailDomains = ServiceProperties.getStringSplit(LIMITED_EMAIL_DOMAINS, ",");
			if (domain != null && limitedEmailDomains != null) {
				for (String lim : limitedEmailDomains) {
					if (domain.equalsIgnoreCase(lim)) {
						limited = true;
						break;
					}
				}
			}
			
			return limited;
		}
		
	},
	EMAIL_ANY() {
		public String validate(String accountEmail, String[] emailDests) {
			return null;
		}
	},
	EMAIL_NONE() {
		public String validate(String accountEmail, String[] emailDests) {
			// Any non-empty array fails, even one holding only nulls.
			if (emailDests != null && emailDests.length > 0) {
				return "You are not permitted to send email";
			}
			
			return null;
		}
	};

	private static String LIMITED_EMAIL_DOMAINS = "user.paymentplan.mail.closedDomains";
	
	/**
	 * Validate the emailDests.
	 * Return null if all ok, or the error message if not.
	 * @param accountEmail
	 * @param emailDests
	 * @return
	 */
	public abstract String validate(String accountEmail, String[] emailDests);
	
	private static String getEmailDomain(String email) {
		String result = "";
		if (email != null) {
			int idx = email.indexOf('@');
			if (idx >= 0) {
				result = email.substring(idx);
			}
		}
		
		return result;
	}
	
}
