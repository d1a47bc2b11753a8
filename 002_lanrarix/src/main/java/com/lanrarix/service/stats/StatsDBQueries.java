/*
 * Holds the SQL for the monthly account_env_stats and daily account_env_stats_daily tables: one
 * UPDATE per stat type for each table, plus one INSERT for each table that is used when the UPDATE
 * finds no row. Every UPDATE takes the value and last_updated first and the key columns after,
 * which is the binding order in StatsDBBatchUpdater.addStat.
 */
package com.lanrarix.service.stats;

class StatsDBQueries {
    /**
     * Adds the given delta to the stored value, so repeated writes accumulate.
     */
    static final String ST_INCREMENT_ACCOUNT_ENV_STAT = "UPDATE account_env_stats SET value = value + ?, last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ?";
    static final String ST_SET_ACCOUNT_ENV_STAT = "UPDATE account_env_stats SET value = ?, last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ?";
    /**
     * LEAST keeps the smaller of the stored and given values, so this write can only lower the
     * stored value; the GREATEST form below can only raise it.
     */
    static final String ST_SET_IF_LOWERING_ACCOUNT_ENV_STAT = "UPDATE account_env_stats SET value = LEAST(value, ?), last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ?";
    static final String ST_SET_IF_RAISING_ACCOUNT_ENV_STAT = "UPDATE account_env_stats SET value = GREATEST(value, ?), last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ?";
    /**
     * Here the key columns come before value and last_updated, the reverse of the UPDATE order.
     */
    static final String ST_INSERT_ACCOUNT_ENV_STAT = "INSERT INTO account_env_stats(account_env_id, stat, year, month, value, last_updated) " +
            "VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * The daily statements mirror the monthly ones and take day as a seventh parameter.
     */
    static final String ST_INCREMENT_ACCOUNT_ENV_STAT_DAILY = "UPDATE account_env_stats_daily SET value = value + ?, last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ? AND day = ? ";
    static final String ST_SET_ACCOUNT_ENV_STAT_DAILY = "UPDATE account_env_stats_daily SET value = ?, last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ? AND day = ? ";
    static final String ST_SET_IF_LOWERING_ACCOUNT_ENV_STAT_DAILY = "UPDATE account_env_stats_daily SET value = LEAST(value, ?), last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ? AND day = ? ";
    static final String ST_SET_IF_RAISING_ACCOUNT_ENV_STAT_DAILY = "UPDATE account_env_stats_daily SET value = GREATEST(value, ?), last_updated = ? " +
            "WHERE account_env_id = ? AND stat = ? " +
            "AND year = ? AND month = ? AND day = ? ";
    static final String ST_INSERT_ACCOUNT_ENV_STAT_DAILY = "INSERT INTO account_env_stats_daily(account_env_id, stat, year, month, day, value, last_updated) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?)";
}
