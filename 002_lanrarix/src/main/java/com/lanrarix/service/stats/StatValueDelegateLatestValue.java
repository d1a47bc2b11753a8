/*
 * Holds the last value passed to update and reports a change when it differs from the last
 * persisted value; all fields start at zero.
 */
package com.lanrarix.service.stats;

class StatValueDelegateLatestValue implements StatValueDelegate {

    private long baselineValue;
    private long persistedValue;
    private long latestValue;

    @Override
    public void setBaselineValue(long baselineValue) {
        this.baselineValue = baselineValue;
        // if the value hasn't been updated, then set latest value to be the
        // value retrieved from the database
        if (persistedValue == latestValue) {
            latestValue = baselineValue;
            persistedValue = baselineValue;
        }
    }

    @Override
    public void latestValuePersisted() {
        persistedValue = latestValue;
    }

    @Override
    public void update(long value) {
        latestValue = value;
    }

    @Override
    public long getBaselineValue() {
        return baselineValue;
    }

    @Override
    public long getValue() {
        return latestValue;
    }

    @Override
    public long getValueToPersist() {
        return latestValue;
    }

    @Override
    public boolean hasChanged() {
        return latestValue != persistedValue;
    }

}
