package com.lanrarix.service.billing;

/**
 * Subscription details shown with a UserConsoleBillingPlan; no member of it is used.
 */
public class MutableBillingPlan {
}
