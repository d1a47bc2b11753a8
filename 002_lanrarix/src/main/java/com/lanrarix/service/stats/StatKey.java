/*
 * Bundles an account environment id, a stat with its time bucket and that stat's value holder into
 * one record. StatsDBBatchUpdater.addStat builds one for each batched UPDATE so that batch results
 * can be traced back to their stat. Equality and hashing combine all three fields, and toString
 * joins them with dashes.
 */
package com.lanrarix.service.stats;

// Internal tracker of stats; used by StatsDBBatchUpdater.
class StatKey {

    public final long accountEnvironmentId;
    public final StatsManager.StatWithTime statWithTime;
    public final StatValue statValue;

    public StatKey(long accountEnvironmentId, StatsManager.StatWithTime statWithTime, StatValue statValue) {
        this.accountEnvironmentId = accountEnvironmentId;
        this.statWithTime = statWithTime;
        this.statValue = statValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The cast keeps only the low 32 bits of the id, so ids that differ only above them hash
        // alike; equals still compares the full long.
        result = prime * result + (int) accountEnvironmentId;
        result = prime * result + ((statWithTime == null) ? 0 : statWithTime.hashCode());
        result = prime * result + ((this.statValue == null) ? 0 : statValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StatKey other = (StatKey) obj;
        if (accountEnvironmentId != other.accountEnvironmentId) {
            return false;
        }
        if (!statWithTime.equals(other.statWithTime)) {
            return false;
        }
        if (!statValue.equals(other.statValue)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Gives id-statName-year-month-day-value, with the value read live from the StatValue at
        // the time of the call.
        return "" + accountEnvironmentId + "-" + statWithTime.stat.name() + "-" + statWithTime.year + "-"
                + statWithTime.month + "-" + statWithTime.day + "-" + statValue.getValue();
    }
}
