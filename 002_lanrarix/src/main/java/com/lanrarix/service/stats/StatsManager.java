/*
 * Keeps per-account-environment statistics in memory, keyed by stat, year, month and optionally
 * day, and keeps them in step with the account_env_stats table. The static setters check the
 * stat's type and then record each value twice: once under the current month key and once under
 * today's day key. The getters read month keys for this month, last month or two months back. init
 * runs syncWithDb once and then on a timer. Each sync uploads changed values in one batch,
 * commits, marks them persisted, reads table rows back in as baselines and prunes old entries.
 * Locks are taken in a fixed order: the accountEnvStats map first, then an environment's own stats
 * map.
 */
package com.lanrarix.service.stats;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.data.Database;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class StatsManager {
    private static Logger log = LogManager.getLogger(StatsManager.class);
    /**
     * On the first read from the table this selects the current month plus the two before it. For
     * example, in March it reads January onwards of the same year; in January the range starts in
     * November of the previous year, so the query takes the union of two years.
     */
    public static final int MONTHS_IN_MEMORY = 3;
	
    /**
     * After each sync these are the only stats whose earlier-month month entries stay in memory;
     * every other stat keeps only its current-month entries.
     */
    private static final Set<Stat> PREV_MONTHS_STATS_IN_MEM;

	static {
		PREV_MONTHS_STATS_IN_MEM = new HashSet<Stat>();
      PREV_MONTHS_STATS_IN_MEM.add(Stat.COUNT_PAGES);
      PREV_MONTHS_STATS_IN_MEM.add(Stat.COUNT_DOCUMENTS);
      PREV_MONTHS_STATS_IN_MEM.add(Stat.LAST_RENDER_TIME);
	}
    
	/**
	 * All public static methods work on this single instance.
	 */
	private static final StatsManager INSTANCE;
	
	static {
		INSTANCE = new StatsManager();
	}
	
	/**
	 * Maps an account environment id to its stats. Its monitor guards adding and removing entries
	 * and is always taken before an inner stats monitor.
	 */
	private HashMap<Long, AccountEnvironmentStats> accountEnvStats
		= new HashMap<Long, AccountEnvironmentStats>();

	private boolean initialised;
	private Timer dbSyncTimer;
	/**
	 * -1 means no read from the table has completed yet, which selects the full-range query. After
	 * that it holds the time captured just before the last successful query.
	 */
	private long lastDbSyncTime = -1;
	
	/**
	 * A thin wrapper around a HashMap with no locking of its own. Callers synchronise on the
	 * wrapper instance itself.
	 */
	private static class AccountEnvironmentStatsMap {
		
		private HashMap<StatWithTime, StatValue> stats = 
			new HashMap<StatWithTime, StatValue>();

		public StatValue get(StatWithTime swt) {
			return stats.get(swt);
		}
		
		public void put(StatWithTime swt, StatValue value) {
			stats.put(swt, value);
		}
		
		public Set<java.util.Map.Entry<StatWithTime, StatValue>> entrySet() {
			return stats.entrySet();
		}
		
		public boolean isEmpty() {
			return stats.isEmpty();
		}
		
		public Iterator<StatWithTime> keyIterator() {
			return stats.keySet().iterator();
		}

		
	}
	
	
	/**
	 * Holds one environment's stat values and the id used when writing them to the table.
	 */
	private static class AccountEnvironmentStats {
		
		private AccountEnvironmentStatsMap stats = new AccountEnvironmentStatsMap();
		private long accountEnvironmentId;

		public AccountEnvironmentStats(long accountEnvId) {
			accountEnvironmentId = accountEnvId;
		}
		
		/**
		 * Clears the changed state of every value. syncWithDb calls this only after a successful
		 * commit, so values from a failed upload stay changed and are sent again on the next sync.
		 */
		public void latestValuePersisted() {
			synchronized (stats) {
				for (java.util.Map.Entry<StatWithTime, StatValue> statWithTimeValues : stats.entrySet()) {
					StatValue val = statWithTimeValues.getValue();
					val.latestValuePersisted();
				}
			}
		}
		
		public boolean isEmpty() {
			return stats.isEmpty();
		}

		/**
		 * Day entries are dropped once they are unchanged, meaning their value has already been
		 * uploaded. Month entries from before year/month are dropped unless their stat is in
		 * keepers; a null keepers drops all of them. For example, called with month 3, a month-2
		 * entry for COUNT_DOCUMENTS is kept, while a month-2 entry for a stat outside keepers is
		 * removed. Current-month month entries are never removed here.
		 */
		public void removeObsolete(int year, int month, Set<Stat> keepers) {
			synchronized (stats) {
				Iterator<StatWithTime> it = stats.keyIterator();
				while (it.hasNext()) {
					StatWithTime key = it.next();
					if (key.isDayStat() 
							&& ! stats.get(key).hasChanged()) {
						it.remove();
					} else if (key.year < year 
							|| (key.year == year && key.month < month)) {
						if (keepers == null || ! keepers.contains(key.stat)) {
							it.remove();
						}
					}
				}
			}
		}

		/**
		 * Returns 0 when there is no entry, so a missing value and a stored zero look the same.
		 * containsStatValue tells them apart.
		 */
		public long getStatValue(StatWithTime stat) {
			long value = 0;
			StatValue stVal;
			synchronized (stats) {
				stVal = stats.get(stat);
			}
			if (stVal != null) {
				value = stVal.getValue();
			}
			return value;
		}

		/**
		 * The map lock covers only the lookup and the creation of a missing value, so two threads
		 * cannot create separate values for the same key. The update itself runs outside that
		 * lock.
		 */
		public void updateValue(StatWithTime statWithTime, long value) {
			StatValue stVal;
			synchronized (stats) {
				stVal = stats.get(statWithTime);
				if (stVal == null) {
					stVal = new StatValue(statWithTime.stat);
					stats.put(statWithTime, stVal);
				}
			}
			//outside the sync block
			stVal.update(value);
		}

		public boolean containsStatValue(StatWithTime stat) {
			StatValue stVal;
			synchronized (stats) {
				stVal = stats.get(stat);
			}
			if (stVal != null) {
				return true;
			} else {
				return false;
			}			
		}

		/**
		 * Used when building a snapshot from table rows, where each row sets a baseline rather
		 * than adding a change.
		 */
		public void baselineStatValue(StatWithTime statWithTime, long value) {
			StatValue stVal;
			synchronized (stats) {
				stVal = stats.get(statWithTime);
				if (stVal == null) {
					stVal = new StatValue(statWithTime.stat);
					stats.put(statWithTime, stVal);
				}
			}
			//outside the sync block
			stVal.setBaselineValue(value);
		}

		/**
		 * For a key not held in memory, the snapshot's StatValue object itself is adopted. For a
		 * key already present, only its baseline is copied onto the in-memory object, under that
		 * object's own lock.
		 */
		public void baselineStats(AccountEnvironmentStatsMap accountEnvStats) {
			//has been updated - baseline this one from it
			for (java.util.Map.Entry<StatWithTime, StatValue> entry 
					: accountEnvStats.entrySet()) {
				StatWithTime key = entry.getKey();
				synchronized (stats) {
					StatValue inMemVersion = stats.get(key);
					if (inMemVersion == null) {
						stats.put(key, entry.getValue());
					} else {
						synchronized(inMemVersion) {
							inMemVersion.setBaselineValue(entry.getValue().getBaselineValue());
						}
					}
				}
			}
		}

		/**
		 * Changed values are gathered under the lock and then added to the batch after the lock is
		 * released, so building the batch never blocks updaters. The returned map is used only to
		 * count uploads.
		 */
		private Map<StatWithTime, StatValue> collectChanges(
				StatsDBBatchUpdater db) throws SQLException {
			HashMap<StatWithTime, StatValue> toUpload = new HashMap<StatWithTime, StatValue>();
			synchronized (stats) {
				for (java.util.Map.Entry<StatWithTime, StatValue> statWithTimeValues : stats.entrySet()) {
					StatValue val = statWithTimeValues.getValue();
					if (val.hasChanged()) {
						toUpload.put(statWithTimeValues.getKey(), val);
					}
				}
			}
			
			for (java.util.Map.Entry<StatWithTime, StatValue> statWt : toUpload.entrySet()) {
				db.addStat(accountEnvironmentId, statWt.getKey(), statWt.getValue());
			}
			
			return toUpload;
		}
	}
	
	/**
	 * Map key for a value. A day of 0 marks a month-level entry, and days above 0 mark day-level
	 * entries.
	 */
	static class StatWithTime {
		final Stat stat;
		final int year;
		final int month;
		final int day;
		
		public StatWithTime(Stat stat, int year, int month) {
			this(stat, year, month, 0);
		}
		
		public StatWithTime(Stat stat, int year, int month, int day) {
			this.stat = stat;
			this.year = year;
			this.month = month;
			this.day = day;
		}
		
		
		public static StatWithTime now(Stat stat) {
			int[] now = getNowYearMonthDay();
			return new StatWithTime(stat, now[0], now[1], now[2]);
		}
		
		/**
		 * Drops the day, so (stat, year, 5, 17) becomes the month key (stat, year, 5, 0).
		 */
		public StatWithTime asMonth() {
			return new StatWithTime(stat, year, month);
		}
		
		public boolean isDayStat() {
			return day > 0;
		}

		/**
		 * This is the exact complement of isDayStat, so every key is either a day key or a month
		 * key.
		 */
		public boolean isMonthStat() {
			return day < 1;
		}
		
		/**
		 * Uses all four fields, so the month key and the day key of the same stat are separate map
		 * entries.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + day;
			result = prime * result + month;
			result = prime * result + ((stat == null) ? 0 : stat.hashCode());
			result = prime * result + year;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StatWithTime other = (StatWithTime) obj;
			if (day != other.day)
				return false;
			if (month != other.month)
				return false;
			if (stat == null) {
				if (other.stat != null)
					return false;
			} else if (!stat.equals(other.stat))
				return false;
			if (year != other.year)
				return false;
			return true;
		}
	}
	
	public static synchronized void init(
			long databaseSyncPeriod) throws SQLException {
		INSTANCE._init(databaseSyncPeriod);
	}

	
	/**
	 * If the first sync throws, no timer is created and initialised stays false, so init can be
	 * called again.
	 */
	private void _init(long databaseSyncPeriod) throws SQLException {
		log.info("Initialising Stats Management");
		if (initialised) {
			log.error("Already initialised - ignoring");
			return;
		}
		
        syncWithDb();
        
        dbSyncTimer = new Timer("StatsManager DB Sync Timer");
        // The first periodic run starts after one databaseSyncPeriod and then repeats at that
        // interval.
        dbSyncTimer.schedule(new TimerTask() {
                @Override
              public void run() {
                    // Exceptions are caught so the timer thread keeps running, because a
                    // java.util.Timer stops when a task throws. A failed sync leaves values marked
                    // changed, so the next run retries them.
                    try {
                        StatsManager.this.syncWithDb();                    
                    } catch (SQLException e) {
                       log.warn("Stats upload deferred - db error:" + e.getMessage(), e);
                    } catch (RuntimeException e) {
                       log.error("Stats sync failed:" + e.getMessage(), e);
                    }
                }                
            }, databaseSyncPeriod, databaseSyncPeriod);
        
        initialised = true;
        log.info("Stats Management initialised");
	}

	public static synchronized boolean isInitialised() {
		return INSTANCE.initialised;
	}
    
    /**
     * Attempts to cleanly shutdown the stats manager.  This method tries to 
     * persist existing outstanding stats to the database.  
     * 
     * <p>It is reentrant.
     */
    public static synchronized void shutdown() {
    	INSTANCE._shutdown();
    }

	/**
	 * The timer is cancelled before the final sync so a scheduled run cannot overlap it. Only a
	 * SQLException leads to the dump of unsaved values.
	 */
	private void _shutdown() {
		if (! initialised) {
    		return;
    	}
    	log.info("Stats Manager shutting down");
		dbSyncTimer.cancel();
    	try {
			syncWithDb();
		} catch (SQLException e) {
			dumpUnsavedStats();
			log.error("Cannot save stats at shutdown", e);
		}
    	log.info("Stats Manager shutdown complete");
    	initialised = false;
	}

	/**
	 * Logs each value still marked changed, with the value that would have been written, so it can
	 * be recovered by hand.
	 */
	private void dumpUnsavedStats() {
        log.error("Dumping Unsaved Account Env Stats");
        log.error("==========================");
        boolean someFound = false;
        synchronized (accountEnvStats) {
			for (AccountEnvironmentStats stats : accountEnvStats.values()) {
				synchronized (stats.stats) {
					for (java.util.Map.Entry<StatWithTime, StatValue> entry 
							: stats.stats.entrySet()) {
						StatValue statVal = entry.getValue();
						StatWithTime statKey = entry.getKey();
						if (statVal.hasChanged()) {
							log.error("Unpersisted Account Env stat"
									+ " accountEnv=[" + stats.accountEnvironmentId 
									+ "] stat=[" + statVal.getStat().name() 
									+ "] year=" + statKey.year 
									+ " month=" + statKey.month
									+ " day=" + statKey.day 
									+ " value=[" + statVal.getValueToPersist() + "]");
							someFound = true;
						}
					}
				}
			}
		}
        if (! someFound) {
            log.error("Phew - no stats needed persisting");
        }
	}
	

	/**
	 * Creates the entry on demand, which is why the setters use this method. Environment 0 shares
	 * the entry of environment 1.
	 */
	private static AccountEnvironmentStats getAccountEnvStats(long accountEnvId) {
		AccountEnvironmentStats stats;
		
		if (accountEnvId == 0) {
			//account environment 0 is recorded against 1
			accountEnvId = 1;
		}

		synchronized (INSTANCE.accountEnvStats) {
			stats = INSTANCE.accountEnvStats.get(accountEnvId);
			if (stats == null) {
				stats = new AccountEnvironmentStats(accountEnvId);	
				INSTANCE.accountEnvStats.put(accountEnvId, stats);
			}
		}

		return stats;
	}

	/**
	 * Reads the current-month total. Returns 0 when the environment has no entry, because
	 * findAccountEnvStats never creates one.
	 */
	public static long getStatValue(AccountEnvironment accountEnv, Stat stat) {
		AccountEnvironmentStats stats = findAccountEnvStats(accountEnv.getId());
		long value = 0;
		if (stats != null) {
			value = stats.getStatValue(StatWithTime.now(stat).asMonth());
		}
		return value;
	}

	/**
	 * Unlike getAccountEnvStats, this never adds an entry, so reads do not grow the map.
	 */
	private static AccountEnvironmentStats findAccountEnvStats(long accountEnvId) {
		if (accountEnvId == 0) {
			//account environment 0 is recorded against 1
			accountEnvId = 1;
		}
		synchronized (INSTANCE.accountEnvStats) {
			return INSTANCE.accountEnvStats.get(accountEnvId);
		}
	}

	/**
	 * In January, getPrevYearMonth(1) gives December of the previous year. After any sync, only
	 * stats in PREV_MONTHS_STATS_IN_MEM still have earlier-month entries, so other stats read 0
	 * here.
	 */
	public static long getStatValueLastMonth(AccountEnvironment accountEnv, Stat stat) {
		AccountEnvironmentStats stats = findAccountEnvStats(accountEnv.getId());
		long value = 0;
		if (stats != null) {
			int[] yearMonth = getPrevYearMonth(1);
			StatWithTime statLastMonth = new StatWithTime(stat, yearMonth[0], yearMonth[1]);
			value = stats.getStatValue(statLastMonth); 
		}
		return value;
	}

	public static long getStatValueTwoMonthsBack(AccountEnvironment accountEnv, Stat stat) {
		AccountEnvironmentStats stats = findAccountEnvStats(accountEnv.getId());
		long value = 0;
		if (stats != null) {
			int[] yearMonth = getPrevYearMonth(2);
			StatWithTime statTwoMonthsBack = new StatWithTime(stat, yearMonth[0], yearMonth[1]);
			value = stats.getStatValue(statTwoMonthsBack); 
		}
		return value;
	}

	/**
	 * Distinguishes a stored zero from no entry for the current month.
	 */
	public static boolean containsStatValue(AccountEnvironment accountEnv, Stat stat) {
		AccountEnvironmentStats stats = findAccountEnvStats(accountEnv.getId());
		if (stats != null) {
			return stats.containsStatValue(StatWithTime.now(stat).asMonth());
		} else {
			return false;
		}
	}

	public static boolean containsStatValueLastMonth(AccountEnvironment accountEnv, Stat stat) {
		AccountEnvironmentStats stats = findAccountEnvStats(accountEnv.getId());
		if (stats != null) {
			int[] yearMonth = getPrevYearMonth(1);
			StatWithTime statLastMonth = new StatWithTime(stat, yearMonth[0], yearMonth[1]);
			return stats.containsStatValue(statLastMonth);
		} else {
			return false;
		}
	}

	public static boolean containsStatValueTwoMonthsBack(AccountEnvironment accountEnv, Stat stat) {
		AccountEnvironmentStats stats = findAccountEnvStats(accountEnv.getId());
		if (stats != null) {
			int[] yearMonth = getPrevYearMonth(2);
			StatWithTime statTwoMonthsBack = new StatWithTime(stat, yearMonth[0], yearMonth[1]);
			return stats.containsStatValue(statTwoMonthsBack); 
		} else {
			return false;
		}
	}

	
	/**
	 * Adds the value to the named stat for the account environment.
	 * 
	 * @param accountEnv the account environment
	 * @param stat the stat to increment
	 * @param value the value to add
	 * 
	 * @throws IllegalArgumentException if the stat is not of type {@code INCREMENTING}
	 */
	public static void setValueAddDelta(AccountEnvironment accountEnv, Stat stat, long value) {
		// The whole update runs under the map lock, so the pruning in syncWithDb cannot remove the
		// environment between the lookup and the update. Because the entry is fetched before
		// validation, a rejected call can still leave an empty entry, which a later sync removes.
		synchronized (INSTANCE.accountEnvStats) {
			AccountEnvironmentStats stats = getAccountEnvStats(accountEnv.getId());
			validateStatType(stat, Stat.Type.INCREMENTING);

			StatWithTime nowStat = StatWithTime.now(stat);
			stats.updateValue(nowStat.asMonth(), value);
			stats.updateValue(nowStat, value);
		}
		
	}

	/**
	 * Sets the (latest) value for the named stat for the account environment.
	 * 
	 * @param accountEnv the account environment
	 * @param stat the stat to set
	 * @param value the value to set
	 * 
	 * @throws IllegalArgumentException if the stat is not of type {@code LATEST_VALUE}
	 */
	public static void setValueAbsolute(AccountEnvironment accountEnv, Stat stat, long value) {
		synchronized (INSTANCE.accountEnvStats) {
			AccountEnvironmentStats stats = getAccountEnvStats(accountEnv.getId());
			validateStatType(stat, Stat.Type.LATEST_VALUE);

			StatWithTime nowStat = StatWithTime.now(stat);
			stats.updateValue(nowStat.asMonth(), value);
			stats.updateValue(nowStat, value);
		}
	}

	/**
	 * Sets the (latest) high value for the named stat for the account environment.
	 * 
	 * @param accountEnv the account environment
	 * @param stat the stat to set
	 * @param value the value to set
	 * 
	 * @throws IllegalArgumentException if the stat is not of type {@code HIGH_WATER_MARK}
	 */
	public static void setValueHighWatermark(AccountEnvironment accountEnv, Stat stat, long value) {
		synchronized (INSTANCE.accountEnvStats) {
			AccountEnvironmentStats stats = getAccountEnvStats(accountEnv.getId());
			validateStatType(stat, Stat.Type.HIGH_WATER_MARK);

			StatWithTime nowStat = StatWithTime.now(stat);
			stats.updateValue(nowStat.asMonth(), value);
			stats.updateValue(nowStat, value);
		}
	}

	/**
	 * Sets the (latest) low value for the named stat for the account environment.
	 * 
	 * @param accountEnv the account environment
	 * @param stat the stat to set
	 * @param value the value to set
	 * 
	 * @throws IllegalArgumentException if the stat is not of type {@code LOW_WATER_MARK}
	 */
	public static void setValueLowWatermark(AccountEnvironment accountEnv, Stat stat, long value) {
		synchronized (INSTANCE.accountEnvStats) {
			AccountEnvironmentStats stats = getAccountEnvStats(accountEnv.getId());
			validateStatType(stat, Stat.Type.LOW_WATER_MARK);

			StatWithTime nowStat = StatWithTime.now(stat);
			stats.updateValue(nowStat.asMonth(), value);
			stats.updateValue(nowStat, value);
		}
	}
	
	
	/**
	 * Rejects a setter call whose stat has a different Stat.Type, so each stat is only updated in
	 * the way its type defines.
	 */
	private static void validateStatType(Stat stat, Stat.Type type)
			throws IllegalArgumentException {
		if (! type.equals(stat.getType())) {
			throw new IllegalArgumentException(
					"You cannot call this method for stat " + stat.name()
							+ " because it is not of type " + type.name());
		}
	}

	/**
	 * returns the current year and month - the current month is a human-
	 * readable month number like 1-12, not the java Calendar month, which is 
	 * zero based.
	 * 
	 * @return a two element array
	 * 		index 0: the year
	 * 		index 1: the human month (1-12)
	 */
	public static int[] getNowYearMonth() {
		return getPrevYearMonth(0);
	}
	
	/**
	 * Calendar.add rolls the year as needed: one month back from January gives {previous year,
	 * 12}. A negative argument moves forward instead.
	 */
	public static int[] getPrevYearMonth(int nMonthsBack) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -nMonthsBack);
		int[] result = new int[2];
		result[0] = calendar.get(Calendar.YEAR);
		result[1] = calendar.get(Calendar.MONTH) + 1;
		return result;
	}
	
	/**
	 * Unlike getPrevYearMonth, this also returns the day of the month (1 to 31) at index 2.
	 * StatWithTime.now uses it to build day keys.
	 */
	public static int[] getNowYearMonthDay() {
		Calendar calendar = Calendar.getInstance();
		int[] result = new int[3];
		result[0] = calendar.get(Calendar.YEAR);
		result[1] = calendar.get(Calendar.MONTH) + 1;
		result[2] = calendar.get(Calendar.DAY_OF_MONTH);
		return result;
	}
	
	private synchronized void syncWithDb() throws SQLException {
		Connection conn = Database.getConnection();
		// Auto commit is turned off so that the batch upload and the following commit either
		// succeed together or are rolled back together.
		if (conn.getAutoCommit()) {
			log.warn("Auto commit is on - turning it off for stats updates");
			conn.setAutoCommit(false);
		}
		StatsDBBatchUpdater batchUpdater = null;
		try {
			batchUpdater = new StatsDBBatchUpdater(conn);
			ArrayList<AccountEnvironmentStats> accountEnvStatsCopy;
			// The environment list is copied under the lock and then walked without it, so setters
			// are not blocked during the upload.
			synchronized (accountEnvStats) {
				accountEnvStatsCopy= new ArrayList<AccountEnvironmentStats>(
					accountEnvStats.values());
			}
				
				
			long startTime = System.currentTimeMillis();
			int statsChangedTally = 0;
			for (AccountEnvironmentStats stat : accountEnvStatsCopy) {
				Map<StatWithTime, StatValue> toUpload = stat.collectChanges(batchUpdater);
				statsChangedTally += toUpload.size();
			}
			
			// Any entry in this map fails the whole sync through the SQLException below. The catch
			// then rolls back, and because latestValuePersisted has not run yet, the values stay
			// changed for the next attempt.
			Map<StatKey, Integer> errors =  batchUpdater.executeBatch();
			if (! errors.isEmpty()) {
				for (StatKey s : errors.keySet()) {
					String msg = errors.get(s) 
							+ " updated.  Should be 1 for insert  or update.  "
							+ "accountEnvid=["	+ s.accountEnvironmentId + "]"
							+ " stat=[" + s.statValue.getStat().name() + "]"
							+ " year=" + s.statWithTime.year
							+ " month=" + s.statWithTime.month
							+ " day=" + s.statWithTime.day;
					log.error(msg);
				}
				
				throw new SQLException(errors.size() + " errors found during stats database update");
			}
			
			long updateTime = System.currentTimeMillis() - startTime;
			conn.commit();

			// Values are marked persisted only once the commit has succeeded.
			for (AccountEnvironmentStats stat : accountEnvStatsCopy) {
				stat.latestValuePersisted();
			}
			
			if (statsChangedTally > 0) {
				log.info("Stats persisting complete: stats changed="
						+ statsChangedTally + " in " + updateTime + "ms");
			}

			//re-read db entries from other servers
			String qry;
			// The first sync loads the MONTHS_IN_MEMORY range, while later syncs read only rows
			// changed since the previous read, such as rows written by other servers.
			if (lastDbSyncTime == -1) {
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR);
				c.add(Calendar.MONTH, -(MONTHS_IN_MEMORY - 1));
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH) + 1;
				if (year == currentYear) {
					qry = "select account_env_id, stat, year, month, value"
						+ " from account_env_stats where year = " + year + " and month >= " + month;
				} else {
					qry = " select account_env_id, stat, year, month, value"
						+ " from account_env_stats  where year = " + year + " and month >= " + month
						+ " union all "
						+ " select account_env_id, stat, year, month, value from account_env_stats "
						+ " where year = " + currentYear + " and month >= 1 ";
				}
			} else {
				qry = "select account_env_id, stat, year, month, value"
					+ " from account_env_stats "
					+ "where last_updated > " + lastDbSyncTime;
			}
			// The time is captured before the query runs, so rows updated while the query is
			// running are picked up again next time rather than missed.
			long timeNow = System.currentTimeMillis();
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(qry);
			HashMap<Long, AccountEnvironmentStats> dbStats = 
				new HashMap<Long, AccountEnvironmentStats>();
			while (rs.next()) {
				long accountEnvId = rs.getLong(1);
				String statName = rs.getString(2);
				int year = rs.getInt(3);
				int month = rs.getInt(4);
				long value = rs.getLong(5);
				AccountEnvironmentStats us = dbStats.get(accountEnvId);
				if (us ==  null) {
					us = new AccountEnvironmentStats(accountEnvId);
					dbStats.put(accountEnvId, us);
				}
				// Table rows have no day, so this always builds month keys. An unknown stat name
				// makes valueOf throw, which takes the RuntimeException path and rolls back.
				StatWithTime swt = new StatWithTime(Stat.valueOf(statName), year, month);
				us.baselineStatValue(swt, value);
			}
			rs.close();
			
			baselineFromDatabase(dbStats);
			
			// The time is stored only after the merge, so a failed read repeats the same range
			// next time.
			lastDbSyncTime = timeNow;

			
			//remove obsolete stats from memory
			synchronized (accountEnvStats) {
				// Ids are collected first and removed after the loop, because removing entries
				// from a HashMap while iterating its entry set would break the iteration.
				HashSet<Long> accountEnvsToRemove = new HashSet<Long>();
				int[] yearMonth = StatsManager.getNowYearMonth();
				
				for (java.util.Map.Entry<Long, AccountEnvironmentStats> entry 
						: accountEnvStats.entrySet()) {
					AccountEnvironmentStats stats = entry.getValue();
					stats.removeObsolete(yearMonth[0], yearMonth[1], 
							PREV_MONTHS_STATS_IN_MEM);
					if (stats.isEmpty()) {
						accountEnvsToRemove.add(entry.getKey());
					}
				}
				
				for (Long accountEnvToRemove : accountEnvsToRemove) {
					accountEnvStats.remove(accountEnvToRemove);
				}
			}
			
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} catch (RuntimeException e) {
			conn.rollback();
			throw e;
		} finally {
			// The connection and the batch updater are closed on every path, whether the sync
			// succeeds or fails.
			conn.close();
			if (batchUpdater != null) {
				batchUpdater.close();
			}
		}
	}

	/**
	 * An environment not held in memory adopts the whole snapshot object. Otherwise its values are
	 * merged key by key. The map lock is released before baselineStats, which takes only the inner
	 * lock.
	 */
	private void baselineFromDatabase(
			HashMap<Long, AccountEnvironmentStats> dbStats) {
		for (AccountEnvironmentStats dbAccountEnvStats : dbStats.values()) {
			AccountEnvironmentStats inMemVersion = null;
			synchronized (accountEnvStats) {
				inMemVersion = accountEnvStats.get(dbAccountEnvStats.accountEnvironmentId);
				if (inMemVersion == null) {
					inMemVersion = dbAccountEnvStats;
					accountEnvStats.put(inMemVersion.accountEnvironmentId, inMemVersion);
					continue;				//////////// EARLY CONTINUE ///////////////
				}
			}
			inMemVersion.baselineStats(dbAccountEnvStats.stats);
		}
	}

}
