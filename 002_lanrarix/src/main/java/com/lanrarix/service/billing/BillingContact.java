package com.lanrarix.service.billing;

/**
 * Billing contact of an account. Account keeps its own copy and compares it in equals; no field of
 * it is read anywhere, so two contacts are equal when they are of the same class.
 */
public class BillingContact {

    public BillingContact() {
    }

    public BillingContact(BillingContact other) {
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }
}
