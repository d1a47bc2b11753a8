/*
 * Wraps a Stat and forwards every operation to a delegate chosen once in the constructor from the
 * stat's type. Callers therefore use one class whether the value accumulates deltas, keeps the
 * latest reading, or tracks a minimum or maximum. Updating, baselining, marking persisted and
 * reading the current value lock this object, so those calls from different threads run one at a
 * time; getBaselineValue, getValueToPersist and hasChanged read the delegate without that lock.
 */
package com.lanrarix.service.stats;

public class StatValue implements StatValueDelegate {

    private final Stat stat;
    private final StatValueDelegate delegate;

    public StatValue(Stat stat) {
        this.stat = stat;
        // Each of the four types gets its own delegate, and any other type fails here with
        // IllegalStateException.
        if (Stat.Type.INCREMENTING.equals(stat.getType())) {
            delegate = new StatValueDelegateIncrementing();
        } else if (Stat.Type.LATEST_VALUE.equals(stat.getType())) {
            delegate = new StatValueDelegateLatestValue();
        } else if (Stat.Type.LOW_WATER_MARK.equals(stat.getType())) {
            delegate = new StatValueDelegateLowWaterMark();
        } else if (Stat.Type.HIGH_WATER_MARK.equals(stat.getType())) {
            delegate = new StatValueDelegateHighWaterMark();
        } else {
            throw new IllegalStateException("No Implementation for the given Stat.Type:" + stat.getType().name());
        }
    }

    public Stat getStat() {
        return stat;
    }

    @Override
    public synchronized void setBaselineValue(long baselineValue) {
        delegate.setBaselineValue(baselineValue);
    }

    @Override
    public synchronized void latestValuePersisted() {
        delegate.latestValuePersisted();
    }

    @Override
    public synchronized void update(long value) {
        delegate.update(value);
    }

    @Override
    public long getBaselineValue() {
        return delegate.getBaselineValue();
    }

    @Override
    public synchronized long getValue() {
        return delegate.getValue();
    }

    @Override
    public long getValueToPersist() {
        return delegate.getValueToPersist();
    }

    @Override
    public boolean hasChanged() {
        return delegate.hasChanged();
    }

    StatValueDelegate getDelegate() {
        return delegate;
    }

}
