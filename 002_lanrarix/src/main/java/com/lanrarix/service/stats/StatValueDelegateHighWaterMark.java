/*
 * Tracks the highest value seen and reports a change whenever that maximum differs from the last
 * one persisted. All fields start at Long.MIN_VALUE, so any first value above it takes over.
 */
package com.lanrarix.service.stats;

class StatValueDelegateHighWaterMark implements StatValueDelegate {

    private long baselineValue = Long.MIN_VALUE;
    private long persistedValue = Long.MIN_VALUE;
    private long latestValue = Long.MIN_VALUE;

    @Override
    public void setBaselineValue(long baselineValue) {
        this.baselineValue = baselineValue;
        // Example: with a local max of 10, a database baseline of 7 is reported as 10 and the
        // unpersisted 10 stays pending; a baseline of 12 sets both latest and persisted to 12, so
        // hasChanged is false.
        if (baselineValue > latestValue) {
            latestValue = baselineValue;
            persistedValue = baselineValue;
        } else {
            // work under the assumption that next time the database is queried,
            // we'll get the same value
            this.baselineValue = latestValue;
        }
    }

    @Override
    public void latestValuePersisted() {
        persistedValue = latestValue;
    }

    @Override
    public void update(long value) {
        if (value > latestValue) {
            latestValue = value;
        }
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
