package com.lanrarix.template.store.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Handles managing a pool of database connections.
 *
 */
public class PooledDataSource implements DataSource {

  private final String connectionString;
  private final int maxConnections;
  private int loginTimeout;
  private int poolTimeout;
  private String defaultUserName;
  private String defaultPassword;
  /**
   * availConnections holds idle open connections and borrowedConnections holds connections handed
   * out. New connections are created only while fewer than maxConnections are borrowed.
   */
  private List availConnections;
  private List borrowedConnections;
  private PrintWriter logWriter;


  /**
   * loginTimeout and poolTimeout are in seconds. The user name and password may be null.
   */
  public PooledDataSource(String connectionString, int maxConnections, int loginTimeout, int poolTimeout,
    String defaultUserName, String defaultPassword) {
    this.connectionString = connectionString;
    this.maxConnections = maxConnections;
    this.loginTimeout = loginTimeout;
    this.poolTimeout = poolTimeout;
    this.defaultUserName = defaultUserName;
    this.defaultPassword = defaultPassword;
    // maxConnections is only the initial capacity and does not limit the list sizes.
    this.availConnections = new ArrayList(maxConnections);
    this.borrowedConnections = new ArrayList(maxConnections);
  }

  public PooledDataSource(String connectionString, int maxConnections, int loginTimeout, int poolTimeout) {
    this(connectionString, maxConnections, loginTimeout, poolTimeout, null, null);
  }

  public synchronized Connection getConnection() throws SQLException {
    return getConnection(null, null);
  }

  /**
   * The user name and password are used only when a new connection must be created. An idle
   * connection is handed out whatever credentials it was opened with.
   */
  public synchronized Connection getConnection(String username, String password) throws SQLException {
    Connection connectionToUse = null;

    try {
      // Wait for a connection to become available, if they are all currently on loan.
      long startTime = System.currentTimeMillis();
      long currentTime = startTime;
      while (availConnections.size() == 0) {
        if (borrowedConnections.size() < maxConnections) {
          availConnections.add(createConnection(username, password));
          // The short wait releases the monitor briefly before the loop takes the new connection.
          wait(1);
        } else {
          // wait releases the lock, so returnConnectionToPool, which is also synchronized, can
          // run. Nothing notifies, so each wait ends after one second.
          wait(1000);
          currentTime = System.currentTimeMillis();
        }
        // Elapsed time is compared in whole seconds. With poolTimeout 5, the exception comes once
        // 6000 ms have passed (6000 / 1000 = 6 > 5), not at 5999 ms.
        if ((currentTime - startTime) / 1000 > poolTimeout) {
          throw new SQLException("Timed out waiting for a connection to become available.  Waited the maximum of " +
            poolTimeout + " seconds as specified in lanrarix.properties.");
        }
      }

      // Remove a connection from the available list.
      connectionToUse = (Connection) availConnections.remove(0);
      borrowedConnections.add(connectionToUse);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new SQLException("Interrupted while waiting for a connection to become available.");
    }

    // An SQLException is thrown if the thread was interrupted while waiting.
    return connectionToUse;
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return false;
  }

  public Object unwrap(Class iface) throws SQLException {
    return null;
  }

  public PrintWriter getLogWriter() throws SQLException {
    return logWriter;
  }

  public int getLoginTimeout() throws SQLException {
    return loginTimeout;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    logWriter = out;
  }

  public void setLoginTimeout(int seconds) throws SQLException {
    loginTimeout = seconds;
  }

  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Return the given connection to the pool.
   * @param connection the connection to return
   */
  public synchronized void returnConnectionToPool(Connection connection) {
    // Note: the connection is not closed here; it stays open and goes back to the pool.
    borrowedConnections.remove(connection);
    // The connection is added to the available list even if it was not in the borrowed list.
    availConnections.add(connection);
  }

  private synchronized Connection createConnection(String userName, String password) throws SQLException {
    Properties credentials = new Properties();
    // An explicit argument overrides the default for each field. If both are null, that property
    // is left out.
    String user = userName != null ? userName : defaultUserName;
    if (user != null) {
      credentials.setProperty("user", user);
    }
    String pass = password != null ? password : defaultPassword;
    if (pass != null) {
      credentials.setProperty("password", pass);
    }

    PooledConnection connection = null;
    ConnectionRetriever spike = new ConnectionRetriever(credentials);
    // Connect on a separate thread so the login can be timed out
    Thread thread = new Thread(spike);
    thread.start();
    try {
      // loginTimeout is in seconds, so 30 waits 30000 ms. A loginTimeout of 0 makes join wait with
      // no limit.
      thread.join(loginTimeout * 1000);
      // On timeout the connecting thread is left running, and any connection it later opens is
      // closed instead of pooled.
      if (thread.isAlive() && spike.abandon()) {
        throw new SQLException("Database login timed out.  Waited a maximum of " + loginTimeout + " seconds as specified in lanrarix.properties.");
      } else {
        // A driver failure on the worker thread is rethrown here on the calling thread.
        SQLException storedException = spike.getStoredException();
        if (storedException != null) {
          throw storedException;
        }
        connection = spike.getConnection();
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      if (spike.abandon()) {
        throw new SQLException("Interrupted while connecting to the database.");
      }
      connection = spike.getConnection();
    }

    return connection;
  }

  // *******************************************************************************************************************
  // Nested classes
  // *******************************************************************************************************************

  /**
   * Get connections from the database.
   * It's a runnable to allow us to introduce a timeout for the login.
   *
   */
  private class ConnectionRetriever implements Runnable {

    /**
     * The worker thread writes connection and storedException. They are read after join or under
     * this object's lock, which makes the writes visible to the caller.
     */
    private final Properties credentials;

    private PooledConnection connection;
    private SQLException storedException;
    private boolean abandoned;

    public ConnectionRetriever(Properties credentials) {
      this.credentials = credentials;
    }

    public void run() {
      try {
        Connection raw = DriverManager.getConnection(connectionString, credentials);
        synchronized (this) {
          if (abandoned) {
            raw.close();
            return;
          }
          // Each connection is wrapped with a reference back to this pool.
          connection = new PooledConnection(raw, PooledDataSource.this);
        }
      } catch (SQLException se) {
        storedException = se;
      }
    }

    /**
     * Returns true if no connection was made yet, in which case any later connection is closed.
     */
    public synchronized boolean abandon() {
      if (connection != null) {
        return false;
      }
      abandoned = true;
      return true;
    }

    public PooledConnection getConnection() {
      return connection;
    }

    public SQLException getStoredException() {
      return storedException;
    }
  }

}
