/*
 * Holds one recorded error for an account environment: its time, short and long messages, whether
 * the client caused it, request ids, host details, the application area it came from, and the Java
 * class names of the error and its root cause. Application code builds one through the full
 * constructor or basicClientError, which insist on a non-null message. Rows of the
 * account_env_error table come back through the ResultSet constructor, which maps the integer
 * client flag and the area name back to Java values. Every field stays mutable through setters, so
 * later code can fill gaps such as host details before storage.
 */
package com.lanrarix.service.account.error;

import com.lanrarix.service.account.environment.AccountEnvironment;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AccountEnvironmentError {

    public enum ApplicationArea {
        UNKNOWN,
        RENDER,
        RENDER_TAGS_GET,
        RENDER_PICKUP,
        TEMPLATE_UPLOAD,
        TEMPLATE_UPLOAD_BATCH,
        TEMPLATE_UPLOAD_BATCH_CANCEL,
        TEMPLATE_UPLOAD_BATCH_STATUS,
        IMAGE_DELETE,
        IMAGE_GET,
        IMAGE_LIST,
        IMAGE_UPLOAD,
        IMAGE_COPY,
        IMAGE_RENAME,
        IMAGE_FOLDER_CREATE,
        IMAGE_FOLDER_COPY,
        IMAGE_FOLDER_DELETE,
        IMAGE_FOLDER_RENAME,
        STORED_FILE_DELETE,
        STORED_FILE_GET,
        STORED_FILE_LIST,
        STORED_FILE_PUT,
        STORED_FILE_RENAME,
        TEMPLATE_DELETE,
        TEMPLATE_FOLDER_DELETE,
        TEMPLATE_GET,
        TEMPLATE_GET_DETAILS,
        TEMPLATE_GET_STRUCTURE,
        TEMPLATE_GET_SAMPLE_DATA,
        TEMPLATE_LIST,
        TEMPLATE_RENAME,
        TEMPLATE_COPY,
        TEMPLATE_FOLDER_CREATE,
        TEMPLATE_FOLDER_COPY,
        TEMPLATE_FOLDER_RENAME,
        EMAIL_SYSTEM,
        SYNC_RESOURCES,
        SYNC_RESOURCES_CHECK,
        JOB_STATUS_GET,
        CONVERT_FILE,
        ENVIRONMENT_READY,
        ENVIRONMENT_SUMMARY,
        OPEN_API_JSON,
        OPEN_API_YAML,
        OPEN_API_ACCEPT_HEADER,
        OPEN_API_JSON_FULL,
        OPEN_API_YAML_FULL,
        OPEN_API_ACCEPT_HEADER_FULL,
        WADL_GET,
        WADL_FULL_GET,
        HEALTH_CHECK,
        PING,
        STATUS,
        ACCOUNT_CREATE,
        ACCOUNT_PLAN_CHANGE,
        ACCOUNT_SUBSCRIPTION_CHANGED,
        ACCOUNT_PERMISSION_CHANGE,
        USER_ACCOUNT_ROLE_ASSIGN,
        USER_ENVIRONMENT_ROLE_ASSIGN,
        ENVIRONMENT_CREATE,
        ENVIRONMENT_LIST,
        ACCESS_KEY_NEW,
        ACCESS_KEY_DELETE,
        ACCESS_KEY_DISABLE,
        ACCESS_KEY_ENABLE,
        ACCESS_KEY_RENAME,
        ACCESS_KEY_LIST,
        ACCOUNT_ENV_STATS_GET,
        USER_ACTIVATE,
        USER_SIGNUP,
        USER_AUTHENTICATE,
        USER_EMAIL_CHANGE,
        USER_PASSWORD_CHANGE,
        USER_NAME_CHANGE,
        USER_CREATE,
        USER_ENABLE,
        USER_DISABLE,
        USER_FORGOT_PASSWORD,
        USER_DETAILS_GET,
        USER_CHECK_REGISTRATION_PENDING,
        USER_LIST,
        SEND_EMAIL,
        USER_CONSOLE,
        USER_DEFAULT_REGION_CHANGE,
        WEB_HOOK_GET,
        WEB_HOOK_CREATE,
        WEB_HOOK_UPDATE,
        WEB_HOOK_DELETE,
        WEB_HOOK_LIST,
        AUDITING_TEMPLATE_GET,
        BILLING_NOTIFICATION,
        ADMIN_CONSOLE_AUTHENTICATE;

        /**
         * Maps a stored name back to a constant. The match is exact and case-sensitive, so
         * "RENDER" gives RENDER, while "render" or a name not in the list gives UNKNOWN instead of
         * failing. A null name is not caught here, because valueOf throws NullPointerException for
         * it.
         */
        static ApplicationArea fromString(String name) {
            try {
                return ApplicationArea.valueOf(name);
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    public enum DocumentationVisibility {
        PRIVATE,
        PUBLIC;

        /**
         * Same lookup as ApplicationArea.fromString, but any unmatched name falls back to PRIVATE.
         */
        static DocumentationVisibility fromString(String name) {
            try {
                return DocumentationVisibility.valueOf(name);
            } catch (IllegalArgumentException e) {
                return PRIVATE;
            }
        }
    }

    /**
     * Only the ResultSet constructor or setId assigns the id; objects from the other constructor
     * keep 0.
     */
    private long id;
    private long accountEnvId;
    private long errorTime;
    private String errorMessage;
    private String errorMessageLong;
    private boolean isClientError;
    private String uniqueId;
    private String customerRequestId;

    private String hostId;
    private String hostName;
    private String hostNiceName;
    private ApplicationArea applicationArea;
    private String javaClass;
    private String rootCauseErrorMessage;
    private String rootCauseJavaClass;

    /**
     * Reads the id from accountEnv at once, so a null environment throws NullPointerException; the
     * row id and the three host fields stay unset here. The message check comes after the
     * assignments, but a throw still means no object reaches the caller.
     */
    public AccountEnvironmentError(AccountEnvironment accountEnv,
                                   long errorTime,
                                   String errorMessage,
                                   String errorMessageLong,
                                   boolean isClientError,
                                   String uniqueId,
                                   String customerRequestId,
                                   ApplicationArea applicationArea,
                                   String javaClass,
                                   String rootCauseErrorMessage,
                                   String rootCauseJavaClass) {
        this.accountEnvId = accountEnv.getId();
        this.errorTime = errorTime;
        this.errorMessage = errorMessage;
        this.errorMessageLong = errorMessageLong;
        this.isClientError = isClientError;
        this.uniqueId = uniqueId;
        this.customerRequestId = customerRequestId;
        this.applicationArea = applicationArea;
        this.javaClass = javaClass;
        this.rootCauseErrorMessage = rootCauseErrorMessage;
        this.rootCauseJavaClass = rootCauseJavaClass;
        if(errorMessage == null) {
            throw new IllegalStateException("errorMessage cannot be null");
        }
    }

    /**
     * Copies the current row of the result set, so the caller must already have moved onto a row
     * with next(); a column missing from the query makes the getter throw SQLException.
     */
    public AccountEnvironmentError(ResultSet rs) throws SQLException {
        this.id = rs.getLong("id");
        this.accountEnvId = rs.getLong("account_env_id");
        this.errorTime = rs.getLong("error_time");
        this.errorMessage = rs.getString("error_message");
        this.errorMessageLong = rs.getString("error_message_long");
        this.uniqueId = rs.getString("unique_id");
        this.customerRequestId = rs.getString("customer_request_id");
        this.isClientError = AccountEnvironmentError.getBooleanFromInt(rs, "is_client_error");
        this.hostId = rs.getString("host_id");
        this.hostName = rs.getString("host_name");
        this.hostNiceName = rs.getString("host_nice_name");
        String appArea = rs.getString("application_area");
        // A SQL NULL area leaves applicationArea null rather than UNKNOWN, since fromString is
        // only called with a non-null name.
        if (appArea != null) {
            this.applicationArea = ApplicationArea.fromString(appArea);
        }
        this.javaClass = rs.getString("java_class");
        this.rootCauseErrorMessage = rs.getString("root_cause_error_message");
        this.rootCauseJavaClass = rs.getString("root_cause_java_class");
    }

    /**
     * Shortcut for a client-side error stamped with the current time, carrying only the
     * environment, message and area; every other optional field is null.
     */
    public static AccountEnvironmentError basicClientError(AccountEnvironment accountEnv, String errorMsg, ApplicationArea appArea) {
        return new AccountEnvironmentError(accountEnv, System.currentTimeMillis(), errorMsg, null, true, null, null, appArea, null, null, null);
    }

    public boolean isClientError() {
        return isClientError;
    }

    /**
     * Turns an integer column into a boolean: 1 gives true, while 0, any other number, and SQL
     * NULL (which getInt reports as 0 with wasNull true) all give false.
     */
    private static boolean getBooleanFromInt(ResultSet rs, String column) throws SQLException {
        boolean result = false;
        int val = rs.getInt(column);
        if (!rs.wasNull()) {
            result = (val == 1);
        }

        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAccountEnvId() {
        return accountEnvId;
    }

    /**
     * The error manager calls this to replace a zero environment id with 1 before buffering.
     */
    public void setAccountEnvId(long accountEnvId) {
        this.accountEnvId = accountEnvId;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public void setErrorTime(long errorTime) {
        this.errorTime = errorTime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Unlike the constructor, this does not reject null, so it can clear the message that
     * recordError later requires.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostNiceName() {
        return hostNiceName;
    }

    public void setHostNiceName(String hostNiceName) {
        this.hostNiceName = hostNiceName;
    }

    public ApplicationArea getApplicationArea() {
        return applicationArea;
    }

    public void setApplicationArea(ApplicationArea applicationArea) {
        this.applicationArea = applicationArea;
    }

    public String getJavaClass() {
        return javaClass;
    }

    public void setJavaClass(String javaClass) {
        this.javaClass = javaClass;
    }

    public String getRootCauseErrorMessage() {
        return rootCauseErrorMessage;
    }

    public void setRootCauseErrorMessage(String rootCauseErrorMessage) {
        this.rootCauseErrorMessage = rootCauseErrorMessage;
    }

    public String getRootCauseJavaClass() {
        return rootCauseJavaClass;
    }

    public void setRootCauseJavaClass(String rootCauseJavaClass) {
        this.rootCauseJavaClass = rootCauseJavaClass;
    }

    public String getErrorMessageLong() {
        return errorMessageLong;
    }

    public void setErrorMessageLong(String errorMessageLong) {
        this.errorMessageLong = errorMessageLong;
    }

    public void setClientError(boolean clientError) {
        isClientError = clientError;
    }

    public String getCustomerRequestId() {
        return customerRequestId;
    }

    public void setCustomerRequestId(String customerRequestId) {
        this.customerRequestId = customerRequestId;
    }
}
