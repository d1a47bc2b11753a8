/*
 * Writes queued stat values to the monthly and daily stats tables over one JDBC connection.
 * addStat binds each value into the UPDATE for its table and stat type and adds it to that
 * statement's batch. executeBatch runs the month UPDATEs, batches an INSERT for each row an UPDATE
 * did not find, runs those inserts, then repeats this for the day table, and returns the stats
 * whose counts were unexpected. Callers add stats, call executeBatch, and finally call close to
 * release the ten prepared statements.
 */
package com.lanrarix.service.stats;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

// psStatsMap maps each batched UPDATE statement to the stats added to its
// batch, in batch order:
//
//      ps -> List(StatKey)
//
// This allows the UPDATEs to run in batches, and for each stat whose UPDATE
// matched no row, an INSERT is batched instead.
//
// psStatsMap and persisted are IdentityHashMaps, so their keys are compared
// by reference rather than by equals().
//
class StatsDBBatchUpdater {

    private static Logger log = LogManager.getLogger(StatsDBBatchUpdater.class);

    /**
     * There is one UPDATE per Stat.Type for each table, and the same PreparedStatement receives
     * every stat of that type, so its batch grows across addStat calls.
     */
    private Map<Stat.Type, PreparedStatement> monthUpdateStatements = new HashMap<Stat.Type, PreparedStatement>();
    private Map<Stat.Type, PreparedStatement> dayUpdateStatements;

    private PreparedStatement monthInsertStatement;
    private PreparedStatement dayInsertStatement;

    private Map<PreparedStatement, List<StatKey>> psStatsMap;

    /**
     * Each added StatKey is marked false here and becomes true once its UPDATE or INSERT reports
     * exactly one row; it is read only for the summary log line.
     */
    private Map<StatKey, Boolean> persisted;

    StatsDBBatchUpdater(Connection conn) throws SQLException {
        monthUpdateStatements.put(Stat.Type.INCREMENTING,
                conn.prepareStatement(StatsDBQueries.ST_INCREMENT_ACCOUNT_ENV_STAT));
        monthUpdateStatements.put(Stat.Type.LATEST_VALUE,
                conn.prepareStatement(StatsDBQueries.ST_SET_ACCOUNT_ENV_STAT));
        monthUpdateStatements.put(Stat.Type.LOW_WATER_MARK,
                conn.prepareStatement(StatsDBQueries.ST_SET_IF_LOWERING_ACCOUNT_ENV_STAT));
        monthUpdateStatements.put(Stat.Type.HIGH_WATER_MARK,
                conn.prepareStatement(StatsDBQueries.ST_SET_IF_RAISING_ACCOUNT_ENV_STAT));

        dayUpdateStatements = new HashMap<Stat.Type, PreparedStatement>();
        dayUpdateStatements.put(Stat.Type.INCREMENTING,
                conn.prepareStatement(StatsDBQueries.ST_INCREMENT_ACCOUNT_ENV_STAT_DAILY));
        dayUpdateStatements.put(Stat.Type.LATEST_VALUE,
                conn.prepareStatement(StatsDBQueries.ST_SET_ACCOUNT_ENV_STAT_DAILY));
        dayUpdateStatements.put(Stat.Type.LOW_WATER_MARK,
                conn.prepareStatement(StatsDBQueries.ST_SET_IF_LOWERING_ACCOUNT_ENV_STAT_DAILY));
        dayUpdateStatements.put(Stat.Type.HIGH_WATER_MARK,
                conn.prepareStatement(StatsDBQueries.ST_SET_IF_RAISING_ACCOUNT_ENV_STAT_DAILY));

        monthInsertStatement = conn.prepareStatement(StatsDBQueries.ST_INSERT_ACCOUNT_ENV_STAT);
        dayInsertStatement = conn.prepareStatement(StatsDBQueries.ST_INSERT_ACCOUNT_ENV_STAT_DAILY);

        psStatsMap = new IdentityHashMap<PreparedStatement, List<StatKey>>();
        persisted = new IdentityHashMap<StatKey, Boolean>();
    }

    void addStat(long accountEnvironmentId, StatsManager.StatWithTime statWithTime, StatValue statValue)
            throws SQLException {
        // A day stat goes to the daily statements and any other stat to the month ones; ps is null
        // only for a type outside the four mapped.
        Map<Stat.Type, PreparedStatement> statements = statWithTime.isDayStat() ? dayUpdateStatements
                : monthUpdateStatements;
        PreparedStatement ps = statements.get(statValue.getStat().getType());
        if (ps == null) {
            throw new SQLException("No SQL is available for Stat type: " + statValue.getStat().getType().name());
        }

        long now = System.currentTimeMillis();

        int i = 1;
        // Parameters follow the UPDATE text: value, last_updated, account_env_id, stat, year,
        // month, and then day for daily rows only. The value comes from getValueToPersist, so an
        // incrementing stat sends its unpersisted delta and the other types send their current
        // value.
        ps.setLong(i++, statValue.getValueToPersist());
        ps.setLong(i++, now);
        ps.setLong(i++, accountEnvironmentId);
        ps.setString(i++, statValue.getStat().name());
        ps.setInt(i++, statWithTime.year);
        ps.setInt(i++, statWithTime.month);
        if (statWithTime.isDayStat()) {
            ps.setInt(i++, statWithTime.day);
        }

        ps.addBatch();

        if (!psStatsMap.containsKey(ps)) {
            psStatsMap.put(ps, new ArrayList<StatKey>());
        }
        // A fresh key is made on each call, and the maps compare keys by identity, so adding the
        // same stat twice keeps two entries and two batched UPDATEs.
        StatKey s = new StatKey(accountEnvironmentId, statWithTime, statValue);
        psStatsMap.get(ps).add(s);
        persisted.put(s, false);
    }

    /**
     * Month UPDATEs and their inserts finish before any day UPDATE runs; a SQLException from any
     * executeBatch ends the call and leaves the later batches unexecuted.
     */
    Map<StatKey, Integer> executeBatch() throws SQLException {
        Map<StatKey, Integer> errors = new IdentityHashMap<StatKey, Integer>();

        List<StatKey> insertMonthStats = new ArrayList<StatKey>();
        for (Map.Entry<Stat.Type, PreparedStatement> e : monthUpdateStatements.entrySet()) {
            PreparedStatement ps = e.getValue();
            List<StatKey> stats = psStatsMap.get(ps);
            if (stats == null) {
                continue;
            }
            int[] results = ps.executeBatch();
            for (int i = 0; i < results.length; i++) {
                StatKey stat = stats.get(i);
                int result = results[i];
                // A count of 1 means the row existed and was updated. A count of 0 means no row
                // has this key yet, so an INSERT is queued with the same value; for example, a
                // first delta of 5 creates the row with 5. Any other count, such as
                // Statement.SUCCESS_NO_INFO, goes to errors.
                if (result == 1) {
                    persisted.put(stat, true);
                } else if (result == 0) {
                    insertMonthStats.add(stat);
                    insertStat(monthInsertStatement, stat);
                } else {
                    errors.put(stat, result);
                }
            }
        }
        // insertMonthStats was filled in the same order that rows were added to
        // monthInsertStatement's batch, so results[i] pairs with its i-th entry.
        if (!insertMonthStats.isEmpty()) {
            int[] results = monthInsertStatement.executeBatch();
            for (int i = 0; i < results.length; i++) {
                StatKey stat = insertMonthStats.get(i);
                int result = results[i];
                if (result == 1) {
                    persisted.put(stat, true);
                } else {
                    errors.put(stat, result);
                }
            }
        }

        // The daily pass repeats the monthly steps with the day statements and dayInsertStatement.
        List<StatKey> insertDayStats = new ArrayList<StatKey>();
        for (Map.Entry<Stat.Type, PreparedStatement> e : dayUpdateStatements.entrySet()) {
            PreparedStatement ps = e.getValue();
            List<StatKey> stats = psStatsMap.get(ps);
            if (stats == null) {
                continue;
            }
            int[] results = ps.executeBatch();
            for (int i = 0; i < results.length; i++) {
                StatKey stat = stats.get(i);
                int result = results[i];
                if (result == 1) {
                    persisted.put(stat, true);
                } else if (result == 0) {
                    insertDayStats.add(stat);
                    insertStat(dayInsertStatement, stat);
                } else {
                    errors.put(stat, result);
                }
            }
        }
        if (!insertDayStats.isEmpty()) {
            int[] results = dayInsertStatement.executeBatch();
            for (int i = 0; i < results.length; i++) {
                StatKey stat = insertDayStats.get(i);
                int result = results[i];
                if (result == 1) {
                    persisted.put(stat, true);
                } else {
                    errors.put(stat, result);
                }
            }
        }

        // Counts the keys marked true across all of persisted, which holds every key added through
        // addStat on this object.
        int i = 0;
        for (StatKey s : persisted.keySet()) {
            if (persisted.get(s)) {
                i++;
            }
        }
        if (persisted.size() > 0) {
            log.info("Persisted " + i + " of " + persisted.size() + " stats.");
        }

        return errors;
    }

    /**
     * Binds in INSERT column order: key columns first, then value and last_updated, the reverse of
     * the UPDATE order in addStat. last_updated takes a fresh time, so it reflects when the insert
     * was batched, not when addStat ran.
     */
    private void insertStat(PreparedStatement insertStatPs, StatKey stat) throws SQLException {
        long accountEnvironmentId = stat.accountEnvironmentId;
        StatsManager.StatWithTime statWithTime = stat.statWithTime;
        StatValue statValue = stat.statValue;

        long now = System.currentTimeMillis();

        int i = 1;
        insertStatPs.setLong(i++, accountEnvironmentId);
        insertStatPs.setString(i++, statValue.getStat().name());
        insertStatPs.setInt(i++, statWithTime.year);
        insertStatPs.setInt(i++, statWithTime.month);
        if (statWithTime.isDayStat()) {
            insertStatPs.setInt(i++, statWithTime.day);
        }
        insertStatPs.setLong(i++, statValue.getValueToPersist());
        insertStatPs.setLong(i++, now);

        insertStatPs.addBatch();
    }

    /**
     * Each statement closes through quietClose, so one failing close is logged and the rest still
     * close.
     */
    void close() throws SQLException {
        for (PreparedStatement ps : monthUpdateStatements.values()) {
            quietClose(ps);
        }
        for (PreparedStatement ps : dayUpdateStatements.values()) {
            quietClose(ps);
        }
        quietClose(monthInsertStatement);
        quietClose(dayInsertStatement);
    }

    /**
     * Skips null, and logs a failed close as a warning without rethrowing it.
     */
    private static void quietClose(Statement s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (SQLException e) {
            log.warn("Error closing sql statement", e);
        }
    }
}
