/*
 * Wraps a driver connection for a pool. Each JDBC method is passed straight to the wrapped
 * connection, while close() hands this wrapper back to its PooledDataSource and leaves the real
 * connection open. Nothing else is intercepted, so session state a borrower changes stays on the
 * real connection after it is returned, as far as this class is concerned. That state includes
 * autocommit, read-only, isolation, catalog, schema, client info and timeouts. Objects the driver
 * hands out, such as statements, belong to the real connection rather than to this wrapper.
 */
package com.lanrarix.template.store.database;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection of a PooledDataSource. Every call goes to the real connection, but close() hands
 * the connection back to its pool instead of closing it.
 */
public class PooledConnection implements Connection {

  /**
   * The driver connection that every call except close() is passed to; this class never calls
   * close on it.
   */
  private final Connection connection;
  /**
   * The pool that close() gives this wrapper, not the raw connection, back to.
   */
  private final PooledDataSource dataSource;

  public PooledConnection(Connection connection, PooledDataSource dataSource) {
    this.connection = connection;
    this.dataSource = dataSource;
  }

  /**
   * Returns this connection to its pool; the real connection stays open.
   */
  public void close() throws SQLException {
    // Passes this wrapper rather than the real connection. Nothing here records that it was
    // returned, so calling close() twice hands it back twice.
    dataSource.returnConnectionToPool(this);
  }

  /**
   * Answered by the real connection. Closing a connection obtained this way closes the driver's
   * connection rather than returning it to the pool.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return connection.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return connection.isWrapperFor(iface);
  }

  /**
   * Statements come from the real connection, so their getConnection() returns the driver's
   * connection, and closing that ends the physical connection instead of returning it.
   */
  public Statement createStatement() throws SQLException {
    return connection.createStatement();
  }

  public PreparedStatement prepareStatement(String a0) throws SQLException {
    return connection.prepareStatement(a0);
  }

  public CallableStatement prepareCall(String a0) throws SQLException {
    return connection.prepareCall(a0);
  }

  public String nativeSQL(String a0) throws SQLException {
    return connection.nativeSQL(a0);
  }

  /**
   * This setter, like the others below, changes the real connection, and close() does not put the
   * setting back, so a borrower that turns autocommit off should restore it before closing.
   */
  public void setAutoCommit(boolean a0) throws SQLException {
    connection.setAutoCommit(a0);
  }

  public boolean getAutoCommit() throws SQLException {
    return connection.getAutoCommit();
  }

  public void commit() throws SQLException {
    connection.commit();
  }

  public void rollback() throws SQLException {
    connection.rollback();
  }

  /**
   * Reports on the real connection, which close() leaves open, so closing this wrapper does not
   * make this return true.
   */
  public boolean isClosed() throws SQLException {
    return connection.isClosed();
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    return connection.getMetaData();
  }

  public void setReadOnly(boolean a0) throws SQLException {
    connection.setReadOnly(a0);
  }

  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  public void setCatalog(String a0) throws SQLException {
    connection.setCatalog(a0);
  }

  public String getCatalog() throws SQLException {
    return connection.getCatalog();
  }

  public void setTransactionIsolation(int a0) throws SQLException {
    connection.setTransactionIsolation(a0);
  }

  public int getTransactionIsolation() throws SQLException {
    return connection.getTransactionIsolation();
  }

  public SQLWarning getWarnings() throws SQLException {
    return connection.getWarnings();
  }

  public void clearWarnings() throws SQLException {
    connection.clearWarnings();
  }

  public Statement createStatement(int a0, int a1) throws SQLException {
    return connection.createStatement(a0, a1);
  }

  public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
    return connection.prepareStatement(a0, a1, a2);
  }

  public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
    return connection.prepareCall(a0, a1, a2);
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException {
    return connection.getTypeMap();
  }

  public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
    connection.setTypeMap(a0);
  }

  public void setHoldability(int a0) throws SQLException {
    connection.setHoldability(a0);
  }

  public int getHoldability() throws SQLException {
    return connection.getHoldability();
  }

  /**
   * Savepoints live in the real connection's transaction and are not released when close() returns
   * the connection.
   */
  public Savepoint setSavepoint() throws SQLException {
    return connection.setSavepoint();
  }

  public Savepoint setSavepoint(String a0) throws SQLException {
    return connection.setSavepoint(a0);
  }

  public void rollback(Savepoint a0) throws SQLException {
    connection.rollback(a0);
  }

  public void releaseSavepoint(Savepoint a0) throws SQLException {
    connection.releaseSavepoint(a0);
  }

  public Statement createStatement(int a0, int a1, int a2) throws SQLException {
    return connection.createStatement(a0, a1, a2);
  }

  public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
    return connection.prepareStatement(a0, a1, a2, a3);
  }

  public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
    return connection.prepareCall(a0, a1, a2, a3);
  }

  public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
    return connection.prepareStatement(a0, a1);
  }

  public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
    return connection.prepareStatement(a0, a1);
  }

  public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
    return connection.prepareStatement(a0, a1);
  }

  public Clob createClob() throws SQLException {
    return connection.createClob();
  }

  public Blob createBlob() throws SQLException {
    return connection.createBlob();
  }

  public NClob createNClob() throws SQLException {
    return connection.createNClob();
  }

  public SQLXML createSQLXML() throws SQLException {
    return connection.createSQLXML();
  }

  public boolean isValid(int a0) throws SQLException {
    return connection.isValid(a0);
  }

  /**
   * Declared with SQLClientInfoException, as Connection requires; that exception reports which
   * properties could not be set.
   */
  public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
    connection.setClientInfo(a0, a1);
  }

  public void setClientInfo(Properties a0) throws SQLClientInfoException {
    connection.setClientInfo(a0);
  }

  public String getClientInfo(String a0) throws SQLException {
    return connection.getClientInfo(a0);
  }

  public Properties getClientInfo() throws SQLException {
    return connection.getClientInfo();
  }

  public Array createArrayOf(String a0, Object[] a1) throws SQLException {
    return connection.createArrayOf(a0, a1);
  }

  public Struct createStruct(String a0, Object[] a1) throws SQLException {
    return connection.createStruct(a0, a1);
  }

  public void setSchema(String a0) throws SQLException {
    connection.setSchema(a0);
  }

  public String getSchema() throws SQLException {
    return connection.getSchema();
  }

  /**
   * Unlike close(), abort is passed through and ends the real connection itself, not just this
   * borrowing.
   */
  public void abort(Executor a0) throws SQLException {
    connection.abort(a0);
  }

  /**
   * The timeout is set on the real connection and so outlasts this borrowing.
   */
  public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
    connection.setNetworkTimeout(a0, a1);
  }

  public int getNetworkTimeout() throws SQLException {
    return connection.getNetworkTimeout();
  }
}
