package com.lanrarix.service.user;

import com.lanrarix.service.billing.MutableBillingPlan;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A billing plan is an overlay object that can be different to the actual
 * billing plan due to the practical need to have a limit on the monthly quota
 * for display purposes.
 * <P>
 */
public class UserConsoleBillingPlan {

	private MutableBillingPlan subscriptionDetails;

	private Long pageQuota;
	/** much friendlier representation for display */
	private String pageQuotaAsText;

	private String lanrarixName;
	private String lanrarixDescription;

	public UserConsoleBillingPlan() {
	}

	/**
	 * pageQuota must not be null, because it is unboxed to build the display text.
	 */
	public UserConsoleBillingPlan(MutableBillingPlan subscriptionDetails,
		Long pageQuota, String lanrarixName, String lanrarixDescription) {
		this.subscriptionDetails = subscriptionDetails;
		this.pageQuota = pageQuota;
		this.lanrarixName = lanrarixName;
		this.lanrarixDescription = lanrarixDescription;
		// The text is worked out once, here. setPageQuota does not refresh it, so callers must set
		// both together.
		this.pageQuotaAsText = toText(pageQuota);
	}

	public MutableBillingPlan getSubscriptionDetails() {
		return subscriptionDetails;
	}

	public void setSubscriptionDetails(MutableBillingPlan subscriptionDetails) {
		this.subscriptionDetails = subscriptionDetails;
	}

	public Long getPageQuota() {
		return pageQuota;
	}

	public void setPageQuota(Long pageQuota) {
		this.pageQuota = pageQuota;
	}

	public String getPageQuotaAsText() {
		return pageQuotaAsText;
	}

	public void setPageQuotaAsText(String pageQuotaAsText) {
		this.pageQuotaAsText = pageQuotaAsText;
	}

	public String getLanrarixName() {
		return lanrarixName;
	}

	public void setLanrarixName(String lanrarixName) {
		this.lanrarixName = lanrarixName;
	}

	public String getLanrarixDescription() {
		return lanrarixDescription;
	}

	public void setLanrarixDescription(String lanrarixDescription) {
		this.lanrarixDescription = lanrarixDescription;
	}

	private static String toText(long value) {
		return toFriendlyPageLimit(value);
	}

	/**
	 * Any value of 1 or less, including 0 and negatives, gives "Unlimited". Larger values are
	 * divided by 1000 while above 9999.99, at most three times, and a suffix is added. With an
	 * English default locale, 1500 becomes "1,500", 15000 becomes "15K", 1500000 becomes "1,500K"
	 * and 15000000 becomes "15M".
	 */
	public static String toFriendlyPageLimit(long value) {
		String result = "Unlimited";
		if (value > 1) {
			// SUPPPRESS CHECKSTYLE ArrayTypeStyle
			String[] scaleIndex = { "K", "M", "T" };
			double working = value;
			int scale = -1;
			// scale down by thousands while the number stays too long to display
			while (working > 9999.99 && scale < scaleIndex.length - 1) {
				working /= 1000;
				scale++;
			}
			// Uses the default locale, so grouping and decimal marks change with the platform. Up
			// to three fraction digits are kept.
			NumberFormat formatter = DecimalFormat.getInstance();
			result = formatter.format(working);
			if (scale >= 0) {
				result += scaleIndex[scale];
			}
		}

		return result;
	}

	/**
	 * Prints sample conversions to standard output.
	 */
	public static void main(String[] args) throws Exception {
		for (long l : new long[] { 1, 100, 1000, 1000, 1500, 10000, 15000,
				100000, 150000, 1500000, 15000000 }) {
			System.out.println(l + "=>" + toFriendlyPageLimit(l));
		}
	}
}
