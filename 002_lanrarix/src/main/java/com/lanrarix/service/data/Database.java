/*
 * Holds one process-wide DataSource looked up by a JNDI name and hands out connections from it.
 * init must run first. It looks up the source, borrows sample connections, and only then stores
 * the source. Failures in init are logged, not thrown, and leave isInitialised false.
 */
package com.lanrarix.service.data;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Database {
	
	private static final Logger log = LogManager.getLogger(Database.class);
	
	private static DataSource DATA_SOURCE;
	
	private static final String FORCE_AUTOCOMMIT_DISABLED = "db.autocommit.forceDisabled";
	
	public static void init(final String dataSourceName) {
		log.info("Setting up Database connection pool");
		Context ctx = null;
		try {
			ctx = new InitialContext();
			DataSource dsource = (DataSource)ctx.lookup(dataSourceName);
			// Runs before the assignment, so a source whose connections cannot be obtained is
			// never stored.
			testAutoCommit(dsource);
			DATA_SOURCE = dsource;
			log.info("Connection Pool initialised");
		} catch(NamingException e) {
			log.error("Unable to initialise Database Connections", e);
		} catch (SQLException e) {
			log.error("Autocommit test failed", e);
		} finally {
			if(ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					log.warn("Unable to close context", e);
				}
			}
		}
	}

	public static boolean isInitialised() {
		return DATA_SOURCE != null;
	}
	
	public static void shutdown() {
		
	}
	
	/**
	 * Autocommit is switched off only when ServiceProperties is initialised and
	 * db.autocommit.forceDisabled is true or unset. Before then, the connection comes back with
	 * autocommit still on.
	 */
	public static Connection getConnection() throws SQLException {
		Connection conn = DATA_SOURCE.getConnection();
		if(conn.getAutoCommit()) {
			log.warn("Got connection from DATA_SOURCE which has autocommit set to true");
			
			boolean forceAutocommitDisabled = ServiceProperties.isInitialised() ? 
					ServiceProperties.getBoolean(FORCE_AUTOCOMMIT_DISABLED, true) : false;
			
			if(forceAutocommitDisabled) {
				log.info("Forcing connection autocommit disabled");
				conn.setAutoCommit(false);
			}
		}
		return conn;
	}
	
	public static void close(final ResultSet rs) {
		if(rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.error("Error closing ResultSet", e);
			}
		}
	}
	
	/**
	 * Holds all fifteen connections open at once and closes them in finally. Autocommit being on
	 * only produces a warning.
	 */
	private static void testAutoCommit(final DataSource dsource) throws SQLException {
		int sampleSize = 15;
		log.info("Testing "+sampleSize+" database connections for autocommit");
		List<Connection> cons = new ArrayList<Connection>();
		try {
			for(int i=0; i<sampleSize; i++) {
				Connection conn = dsource.getConnection();
				cons.add(conn);
				if(conn.getAutoCommit()) {
					log.warn("Arrrghghghggh - AutoCommit is set on connections");
				}
			}
			log.info("Passed "+sampleSize+" database connections for autocommit");
		} finally {
			for(Connection conn : cons) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.warn("Error closing connection", e);
				}
			}
		}
	}
	
}
