/*
 * Static JDBC helpers that read nullable numeric columns, roll back without throwing, and build
 * the audit part of SQL statements. Each audit builder takes an AuditInfo and an access-key flag
 * and emits its pieces in one fixed order: time, then user id, then access key id. That keeps the
 * column list, SET clause or placeholders a caller splices in lined up with the values
 * auditAddValues binds. A null AuditInfo gives an empty string and binds nothing.
 */
package com.lanrarix.service.data;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractDBHelper {
	
	private static final Logger log = LogManager.getLogger(AbstractDBHelper.class);
	
	/**
	 * Logs the failure instead of throwing, so it can be called from a catch or finally block; a
	 * null connection is ignored.
	 */
	public static void rollbackSafe(final Connection con) {
		try {
			if(con != null) {
				con.rollback();
			}
		} catch (SQLException e) {
			// Probable error connection closed
			log.error("Unable to rollback", e);
		}
	}
	
	/**
	 * Gives null for SQL NULL and the boxed value otherwise, so a stored 0 comes back as 0L, not
	 * null.
	 */
	public static Long getLongValue(final ResultSet rs, final String columnName) throws SQLException {
		// JDBC definition requires a getXxx to return 0 on an SQL NULL, therefore to distinguish between
		// an actual 0 and SQL NULL we need to check wasNull().
		Long result = null;
		long val = rs.getLong(columnName);
		if(!rs.wasNull()) {
			result = val; 
		}
		return result;
	}
	
	/**
	 * Same null handling as getLongValue, for int columns.
	 */
	public static Integer getIntValue(final ResultSet rs, final String columnName) throws SQLException {
		// JDBC definition requires a getXxx to return 0 on an SQL NULL, therefore to distinguish between
		// an actual 0 and SQL NULL we need to check wasNull().
		Integer result = null;
		int val = rs.getInt(columnName);
		if(!rs.wasNull()) {
			result = val; 
		}
		return result;
	}	
	
	public static String auditAddSelectColumnNames(final AuditInfo info) {
		// Access-key columns are left out unless the two-argument form is called with true.
		return auditAddSelectColumnNames(info, false);
	}	
	
	/**
	 * The result starts with a comma and ends with a space so it can follow an existing column
	 * list; e.g. a user id with the flag false gives ", last_updated_time, last_updated_by_user_id
	 * ".
	 */
	public static String auditAddSelectColumnNames(final AuditInfo info, final boolean accessKeyAuditSupported) {
		String selectColumnsString = "";
		if(info != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(", last_updated_time");
			if(info.lastUpdatedByUserId != null) {
				sb.append(", last_updated_by_user_id");
			}
			if(accessKeyAuditSupported) {
				if(info.lastUpdatedByAccessKeyId != null) {
					sb.append(", last_updated_by_access_key_id");
				}
			}
			sb.append(' ');
			selectColumnsString = sb.toString();
		}
		return selectColumnsString;
	}
	
	public static String auditAddSetValuesClause(final AuditInfo info) {
		return auditAddSetValuesClause(info, false);
	}
	
	/**
	 * Uses the same conditions as the column list, so the ? markers are numbered in the order
	 * auditAddValues binds them.
	 */
	public static String auditAddSetValuesClause(final AuditInfo info, final boolean accessKeyAuditSupported) {
		String setString = "";
		if(info != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(", last_updated_time=?");
			if(info.lastUpdatedByUserId != null) {
				sb.append(", last_updated_by_user_id=?");
			}
			if(accessKeyAuditSupported) {
				if(info.lastUpdatedByAccessKeyId != null) {
					sb.append(", last_updated_by_access_key_id=?");
				}
			}			
			sb.append(' ');
			setString = sb.toString();
		}
		return setString;
	}
	
	public static String auditAddValuePlaceholders(final AuditInfo info) {
		return auditAddValuePlaceholders(info, false);
	}
	
	/**
	 * Counts the same conditions as the builders above, at most three; e.g. user id and access key
	 * id both set with the flag true gives ", ?, ?, ? ".
	 */
	public static String auditAddValuePlaceholders(final AuditInfo info, final boolean accessKeyAuditSupported) {
		int qs = 0;
		if(info != null) {
			qs++;
			if(info.lastUpdatedByUserId != null) {
				qs++;
			}
			if(accessKeyAuditSupported) {
				if(info.lastUpdatedByAccessKeyId != null) {
					qs++;
				}
			}			
		}
		String val;
		if(qs == 0) {
			val = ""; 
		} else if(qs == 1) {
			val = ", ? ";
		} else if(qs == 2) {
			val = ", ?, ? ";
		} else {
			val = ", ?, ?, ? ";			
		}
		return val;	
	}	
	
	public static AuditInfo auditReadInfo(final ResultSet rs) throws SQLException {
		return auditReadInfo(rs, false);
	} 	
	
	/**
	 * last_updated_time is read as a plain long, so SQL NULL there becomes 0. The user id column
	 * is read on every call, so the ResultSet must contain it. The access key column is read only
	 * when the flag is true.
	 */
	public static AuditInfo auditReadInfo(final ResultSet rs, final boolean accessKeyAuditSupported) throws SQLException {
		long lastUpdatedTime = rs.getLong("last_updated_time");
		Long lastUpdatedByUserId = AbstractDBHelper.getLongValue(rs, "last_updated_by_user_id");
		Long lastUpdatedByAccessKeyId = null;
		if(accessKeyAuditSupported) {
			lastUpdatedByAccessKeyId = AbstractDBHelper.getLongValue(rs, "last_updated_by_access_key_id");
		} 
		return new AuditInfo(lastUpdatedTime, lastUpdatedByUserId, lastUpdatedByAccessKeyId);
	} 
	 
	public static int auditAddValues(final int idx, final PreparedStatement pst, final AuditInfo auditInfo) throws SQLException {
		return auditAddValues(idx, pst, auditInfo, false);
	}
	
	/**
	 * Binds from idx onward in placeholder order and returns the next free index; e.g. idx 4 with
	 * the time and a user id set returns 6, so the caller can keep binding after the audit values.
	 */
	public static int auditAddValues(int idx, final PreparedStatement pst, final AuditInfo auditInfo, final boolean accessKeyAuditSupported) throws SQLException {
		if(auditInfo != null) {
			pst.setLong(idx++, auditInfo.lastUpdatedTime);
			if(auditInfo.lastUpdatedByUserId != null) {
				pst.setLong(idx++, auditInfo.lastUpdatedByUserId);
			}
			if(accessKeyAuditSupported) {
				if(auditInfo.lastUpdatedByAccessKeyId != null) {
					pst.setLong(idx++, auditInfo.lastUpdatedByAccessKeyId);
				}
			}			
		}
		return idx;
	}

}
