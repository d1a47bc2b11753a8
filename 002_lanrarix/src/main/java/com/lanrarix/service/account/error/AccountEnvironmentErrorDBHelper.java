/*
 * Reads and writes rows of the account_env_error table over JDBC. Each of the three loaders takes
 * a connection from Database, builds a parameterised select, turns every row into an
 * AccountEnvironmentError through its ResultSet constructor, and closes the connection in a
 * finally block. saveErrors instead writes through a connection the caller owns, queueing inserts
 * in batches and leaving commit, rollback and closing to that caller. trimString shortens long
 * text to the per-column limits used there.
 */
package com.lanrarix.service.account.error;

import com.lanrarix.service.data.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountEnvironmentErrorDBHelper {

    /**
     * Character limits for the long and short messages when saved; the other text columns use
     * limits written inline in saveErrors.
     */
    public static final int ERROR_MESSAGE_LONG_MAX_LEN = 500;
    public static final int ERROR_MESSAGE_SHORT_MAX_LEN = 200;

    /**
     * Returns every error of one environment whose error_time is at or after since, in whatever
     * order the database gives; an empty list means no match.
     */
    static ArrayList<AccountEnvironmentError> loadErrors(long accountEnvId,
                                                         long since) throws SQLException {
        ArrayList<AccountEnvironmentError> errors = new ArrayList<>();
        Connection con = Database.getConnection();

        try {
            StringBuilder qry = new StringBuilder();
            qry.append("select * from account_env_error ");
            qry.append(" where account_env_id = ? ");
            qry.append(" and error_time >= ?");

            PreparedStatement st = con.prepareStatement(qry.toString());
            st.setLong(1, accountEnvId);
            st.setLong(2, since);

            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                errors.add(new AccountEnvironmentError(rs));
            }
            return errors;
        } finally {
            con.close();
        }
    }

    /**
     * Same as loadErrors but across all environments.
     */
    public static ArrayList<AccountEnvironmentError> loadErrorsAfter(long since) throws SQLException {
        ArrayList<AccountEnvironmentError> errors = new ArrayList<>();
        Connection con = Database.getConnection();

        try {
            StringBuilder qry = new StringBuilder();
            qry.append("select * from account_env_error ");
            qry.append(" where error_time >= ?");

            PreparedStatement st = con.prepareStatement(qry.toString());
            st.setLong(1, since);

            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                errors.add(new AccountEnvironmentError(rs));
            }
            return errors;
        } finally {
            con.close();
        }
    }

    /**
     * Each null argument drops its filter. For example, startDate 1000 and envId 7 with the rest
     * null give "where error_time >= ? and account_env_id = ?", bound as 1000 then 7. The "and "
     * joiner is added only when an earlier condition exists, so the first filter present never
     * starts with it.
     */
    public static ArrayList<AccountEnvironmentError> loadEnvironmentErrors(Integer limit,
                                                                           Long envId,
                                                                           Long startDate,
                                                                           Long endDate)
            throws SQLException{
        ArrayList<AccountEnvironmentError> errors = new ArrayList<>();
        Connection con = Database.getConnection();
        StringBuilder qry = new StringBuilder();
        qry.append("select * from account_env_error ");

        StringBuilder where = new StringBuilder();
        if (endDate != null) {
            where.append("error_time <= ? ");
        }
        if (startDate != null) {
            if (where.length() != 0) {
                where.append("and ");
            }
            where.append("error_time >= ? ");
        }
        if (envId != null) {
            if (where.length() != 0) {
                where.append("and ");
            }
            where.append("account_env_id = ? ");
        }
        if (where.length() != 0) {
            qry.append("where ");
            qry.append(where.toString());
        }
        // Rows are sorted, newest id first, only when a limit is given; without one, no order is
        // requested.
        if(limit!=null){
            qry.append("ORDER BY id DESC limit ?");
        }
        try {
            PreparedStatement st = con.prepareStatement(qry.toString());
            // Placeholders are bound in the same order the conditions were appended above (end
            // date, start date, environment, limit), so the two blocks must change together.
            int idx = 1;
            if (endDate != null) {
                st.setLong(idx++, endDate);
            }
            if (startDate != null) {
                st.setLong(idx++, startDate);
            }
            if (envId != null) {
                st.setLong(idx++, envId);
            }
            if(limit!=null){
                st.setInt(idx++, limit);
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                errors.add(new AccountEnvironmentError(rs));
            }
            return errors;
        } finally {
            con.close();
        }
    }

    /**
     * A null or empty list returns before anything is prepared, leaving the connection untouched.
     */
    public static void saveErrors(List<AccountEnvironmentError> accountEnvironmentErrors, Connection conn) throws SQLException{
        if(accountEnvironmentErrors == null || accountEnvironmentErrors.isEmpty()) {
            return;
        }

        PreparedStatement st = null;
        try {
            st = conn.prepareStatement("insert into account_env_error(account_env_id, error_time, error_message, error_message_long, is_client_error," +
                    " unique_id, customer_request_id, host_id, host_name, host_nice_name," +
                    "application_area, java_class, root_cause_error_message, root_cause_java_class)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // Counts rows from 1 so every fiftieth row flushes the batch. With 120 errors, batches
            // go out after rows 50 and 100, and the final executeBatch sends the last 20.
            int errorListIdx = 1;
            for (AccountEnvironmentError accountEnvironmentError : accountEnvironmentErrors) {
                int paramIdx = 1;
                st.setLong(paramIdx++, accountEnvironmentError.getAccountEnvId());
                st.setLong(paramIdx++, accountEnvironmentError.getErrorTime());
                st.setString(paramIdx++, trimString(accountEnvironmentError.getErrorMessage(), AccountEnvironmentErrorDBHelper.ERROR_MESSAGE_SHORT_MAX_LEN));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getErrorMessageLong(), AccountEnvironmentErrorDBHelper.ERROR_MESSAGE_LONG_MAX_LEN));
                // The flag is stored as 1 or 0, the form getBooleanFromInt reads back.
                st.setInt(paramIdx++, accountEnvironmentError.isClientError()?1:0);
                st.setString(paramIdx++, trimString(accountEnvironmentError.getUniqueId(), 100));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getCustomerRequestId(), 100));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getHostId(), 100));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getHostName(), 100));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getHostNiceName(),100));
                // The enum's name is stored, so ApplicationArea.fromString can map it back when
                // loading.
                st.setString(paramIdx++, trimString((accountEnvironmentError.getApplicationArea() == null) ? null : accountEnvironmentError.getApplicationArea().toString(), 50));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getJavaClass(), 200));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getRootCauseErrorMessage(), 200));
                st.setString(paramIdx++, trimString(accountEnvironmentError.getRootCauseJavaClass(), 200));
                st.addBatch();

                if (errorListIdx % 50 == 0) {
                    st.executeBatch();
                }
                errorListIdx++;
            }
            st.executeBatch();
            st.close();
        }
        finally {
            if(st != null) {
                st.close();
            }
        }
    }

    /**
     * Shortens text longer than length to length minus three characters plus "...", so the result
     * is exactly length long. For a 250-character message and limit 200, that is 197 characters
     * and the dots. Null and short values pass through unchanged.
     */
    private static String trimString(String val, int length) {
        if(val != null && (val.length() > length)) {
            val = val.substring(0, length - 3) + "...";
        }
        return val;
    }
}
