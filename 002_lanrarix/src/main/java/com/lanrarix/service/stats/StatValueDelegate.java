package com.lanrarix.service.stats;

// An implementation of this interface determines the behaviour
// of the StatValue class, depending on the Stat's type
// (incrementing, latest value, low water mark or high water mark).
public interface StatValueDelegate {

    /**
     * The baseline is the value read from the database; each type merges it with unsaved local
     * updates.
     */
    void setBaselineValue(long baselineValue);

    void latestValuePersisted();

    void update(long value);

    long getBaselineValue();

    long getValue();

    long getValueToPersist();

    boolean hasChanged();
}
