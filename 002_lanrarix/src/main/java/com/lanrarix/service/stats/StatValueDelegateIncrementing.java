package com.lanrarix.service.stats;

/**
 * Accumulates a local delta on top of a baseline value. The mutating methods
 * are synchronized so updates from multiple threads are not lost.
 */
class StatValueDelegateIncrementing implements StatValueDelegate {

    private long baselineValue;
    private long localDelta;
    private long persistedDelta;

    public StatValueDelegateIncrementing() {
        // Do nothing.
    }

    @Override
    public synchronized void setBaselineValue(long baselineValue) {
        this.baselineValue = baselineValue;
        // The new baseline already includes the deltas persisted so far, so they are cleared here
        // to avoid counting them twice; an unsent localDelta is kept.
        persistedDelta = 0;
    }

    @Override
    public synchronized void latestValuePersisted() {
        persistedDelta += localDelta;
        localDelta = 0;
    }

    @Override
    public synchronized void update(long value) {
        localDelta += value;
    }

    @Override
    public long getBaselineValue() {
        return baselineValue;
    }

    @Override
    public synchronized long getValue() {
        // E.g. baseline 10, update(3), update(2): the value is 15, with 5 to persist; after
        // latestValuePersisted it is still 15.
        return baselineValue + localDelta + persistedDelta;
    }

    @Override
    public long getValueToPersist() {
        return localDelta;
    }

    @Override
    public boolean hasChanged() {
        return localDelta != 0;
    }

}
