/*
 * Reads JDBC column values with configurable date handling and closes JDBC resources. getSQLObject
 * returns a java.util.Date copy of the column's timestamp for Date-typed targets, and for values
 * whose driver class name is in a configured set; everything else comes from getObject. Both
 * settings are read once, when the class loads.
 */
package com.lanrarix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

public class SqlUtilities {

	private static final boolean TREAT_DATES_AS_TIMESTAMPS = DMProperties.getBoolean(
			"lanrarix.data.provider.sql.treatDatesAsTimestamps", true);
	private static final Set PLATFORM_TIMESTAMP_CLASSES;
	static {
		PLATFORM_TIMESTAMP_CLASSES = DMProperties.getStringSet("lanrarix.data.provider.sql.platformTimeStampClasses",
				";", null);
	}

	/**
	 * Closes the connection, then the statement, then the result set. Nested finally blocks make
	 * each later close run even if an earlier one throws, and a later exception replaces an
	 * earlier one.
	 */
	public static void closeAll(Connection connection, PreparedStatement ps, ResultSet rs) throws SQLException {
		try {
			if (connection != null) {
				connection.close();
			}
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}
	} // end closeAll

	public static Object getSQLObject(ResultSet resultSet, String fieldName, Class clazz) throws SQLException {
		if ((TREAT_DATES_AS_TIMESTAMPS) && (clazz != null)) {
			// date types (other than java.sql.Time) are read as timestamps
			if ((Date.class.isAssignableFrom(clazz)) && (!clazz.equals(Time.class))) {
				Timestamp ts = resultSet.getTimestamp(fieldName);
				Date d = getTimeStamp(ts);
				return d;
			} else {
				Object o = resultSet.getObject(fieldName);
				if (o == null) {
					return null;
				}
				String className = o.getClass().getName();
				if ((PLATFORM_TIMESTAMP_CLASSES != null) && (PLATFORM_TIMESTAMP_CLASSES.contains(className))) {
					Timestamp ts = resultSet.getTimestamp(fieldName);
					return getTimeStamp(ts);
				} else {
					return resultSet.getObject(fieldName);
				}
			}
		}
		return resultSet.getObject(fieldName);
	}

	/**
	 * Keeps only the millisecond time in a plain Date, so sub-millisecond precision is dropped;
	 * null stays null.
	 */
	private static Date getTimeStamp(Date d) {
		if (d == null) {
			return null;
		} else {
			return new Date(d.getTime());
		}
	}
}
