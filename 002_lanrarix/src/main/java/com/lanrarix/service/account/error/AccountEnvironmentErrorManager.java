/*
 * Buffers errors in memory and stores them in the database in the background, through one shared
 * instance. recordError fills in missing environment, time and host details and appends to a list
 * guarded by its own lock. A Timer started by init periodically hands a snapshot of that list to
 * AccountEnvironmentErrorDBHelper.saveErrors inside one transaction, and shutdown stops the timer
 * and runs a last sync. Entries that fail to save go back into the list for the next run.
 */
package com.lanrarix.service.account.error;

import com.lanrarix.service.data.Database;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServerProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages gathering, storing and persisting errors in the system.
 */
public class AccountEnvironmentErrorManager {

    private static Logger log = LogManager.getLogger(AccountEnvironmentErrorManager.class);
    // Singleton pattern
    private static final AccountEnvironmentErrorManager INSTANCE = new AccountEnvironmentErrorManager();

    /**
     * Shared between callers of recordError and the timer thread, and locked on the list itself
     * rather than the class lock that guards initialised and dbSyncTimer.
     */
    private List<AccountEnvironmentError> accountEnvErrors = new ArrayList<>();
    private boolean initialised;
    private Timer dbSyncTimer;

    public synchronized static void init(long databaseSyncPeriod) throws SQLException {
        INSTANCE._init(databaseSyncPeriod);
    }

    private void _init(long databaseSyncPeriod) throws SQLException {
        log.info("Initialising AccountEnv Error Management");

        // A second init only logs, so the period given the first time stays in force until
        // shutdown.
        if (this.initialised) {
            log.error("Already initialised - ignoring");
            return;
        }

        //now schedule a database sync timer
        this.dbSyncTimer = new Timer();
        // The first sync runs one period after init and then once every period, in milliseconds; a
        // failed run is only logged, and the next run tries again.
        this.dbSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    syncWithDb();
                } catch (SQLException e) {
                    log.warn("AccountEnv Errors upload deferred - db error:" + e.getMessage());
                }
            }
        }, databaseSyncPeriod, databaseSyncPeriod);

        this.initialised = true;
        log.info("AccountEnv Error Management initialised");
    }

    public synchronized static boolean isInitialised() {
        return INSTANCE.initialised;
    }

    public synchronized static void shutdown() {
        INSTANCE._shutdown();
    }

    private void _shutdown() {
        if (!this.initialised) {
            return;
        }
        log.info("AccountEnv Errors Manager shutting down");
        // Cancelling stops future runs but not one already in progress. That run and the final
        // sync below each take their own snapshot under the list lock, so the two never take the
        // same entries.
        this.dbSyncTimer.cancel();

        try {
            this.syncWithDb();
        } catch (SQLException e) {
            log.error("Cannot save accountEnv errors at shutdown", e);
        }

        log.info("AccountEnv Error Manager shutdown complete");
        this.initialised = false;
    }

    /**
     * Buffers only when WebServerContext.isCloud() is true; otherwise, or for a null error, it
     * returns quietly. The passed object is changed in place: a zero environment id becomes 1, a
     * zero time becomes now, and null host fields come from ServerProperties. It does not check
     * initialised, so without init, entries only accumulate.
     */
    public static void recordError(AccountEnvironmentError accountEnvError) {
        boolean isRunningInCloud = WebServerContext.isCloud();

        if(!isRunningInCloud) {
            return;
        }

        if (accountEnvError == null) {
            return;
        }
        if (accountEnvError.getErrorMessage() == null) {
            throw new IllegalStateException("accountEnvError has no error message specified");
        }
        if (accountEnvError.getAccountEnvId() == 0) {
            accountEnvError.setAccountEnvId(1);
        }
        if (accountEnvError.getErrorTime() == 0) {
            accountEnvError.setErrorTime(System.currentTimeMillis());
        }
        if (accountEnvError.getHostId() == null) {
            accountEnvError.setHostId(ServerProperties.getHostId());
        }
        if (accountEnvError.getHostName() == null) {
            accountEnvError.setHostName(ServerProperties.getHostname());
        }
        if (accountEnvError.getHostNiceName() == null) {
            accountEnvError.setHostNiceName(ServerProperties.getHostnameFriendly());
        }

        synchronized (INSTANCE.accountEnvErrors) {
            INSTANCE.accountEnvErrors.add(accountEnvError);
        }
    }

    private void syncWithDb() throws SQLException {
        List<AccountEnvironmentError> copy;
        // Taking the snapshot and clearing under the lock keeps recorders from waiting on database
        // work.
        synchronized (this.accountEnvErrors) {
            copy = new ArrayList<>(this.accountEnvErrors);
            this.accountEnvErrors.clear();
        }
        if (copy.isEmpty()) {
            return;
        }
        Connection conn;
        try {
            conn = Database.getConnection();
        } catch (Exception e) {
            // No connection: put the taken entries back so the next run retries them
            synchronized (this.accountEnvErrors) {
                this.accountEnvErrors.addAll(copy);
            }
            throw e;
        }
        try {
            // With auto-commit off, all batches of this snapshot form one transaction, committed
            // or rolled back together.
            if (conn.getAutoCommit()) {
                conn.setAutoCommit(false);
            }
            // Persist the accountEnv errors
            AccountEnvironmentErrorDBHelper.saveErrors(copy, conn);
            conn.commit();
            log.info("Persisted accountEnv errors to database.  Number of entries:" + copy.size());
        } catch (Exception e) {
            // Merge any cached accountEnv errors with fresh errors that may
            // have been written while we were syncing
            synchronized (this.accountEnvErrors) {
                // Re-added entries go after any recorded during the attempt, so the list is no
                // longer in time order.
                this.accountEnvErrors.addAll(copy);
            }
            log.error("Unable to save accountEnv errors to database", e);
            conn.rollback();
        } finally {
            conn.close();
        }
    }
}
