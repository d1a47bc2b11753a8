/*
 * Answers the ServerContext questions for a single server from SQL tables, with fixed answers for
 * everything that needs console users. Lookups go through query, which opens a connection for each
 * call, binds the parameters in order, maps each row with a RowReader, commits and closes, and
 * turns SQL errors into log entries. queryOne keeps only the first row. Account environments are
 * read together with their access keys, which getAccessKeys fetches with a second query while the
 * environment row is still open. The permission checks all deny, the publish and record methods
 * only log, and converter runs are limited by one fair semaphore shared by every caller of this
 * instance.
 */
package com.lanrarix.web.service.init;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.account.plan.ProductPlan;
import com.lanrarix.service.data.AbstractDBHelper;
import com.lanrarix.service.data.Database;
import com.lanrarix.service.user.AuthenticatedUser;
import com.lanrarix.service.user.User;
import com.lanrarix.service.user.permission.PermissionCheckResult;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.service.user.permission.RequestSource;
import com.lanrarix.service.user.permission.RequestTarget;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.ServerContext;
import com.lanrarix.web.service.util.DataMasking;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.ws.rs.core.HttpHeaders;

/**
 * The ServerContext of a single server over the service database (see db/schema.sql). There is
 * no cluster, so the publish methods only log. Lookups that fail on SQL log the error and answer
 * null (or false), as for an unknown id.
 */
public class DatabaseServerContext implements ServerContext {

	private static final Logger log = LogManager.getLogger(DatabaseServerContext.class);

	/**
	 * The environment columns come from alias e; callers append joins and a where clause after the
	 * trailing space.
	 */
	private static final String SELECT_ENV = "select e.* from account_environment e ";

	/** Converters that may run at once, taken by acquireConverter. */
	private final Semaphore converters =
			new Semaphore(ServiceProperties.getInt("service.converter.maxParallel", 4), true);

	/**
	 * Maps the current row only; query calls it once per row and does not move the cursor itself.
	 */
	private interface RowReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * Runs a query with the given parameters and reads every row.
	 */
	private static <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
		// An SQL error is logged and rolled back, and the method still returns the list instead of
		// throwing, so callers cannot tell a failure from a query that found no rows.
		List<T> result = new ArrayList<T>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = Database.getConnection();
			st = conn.prepareStatement(sql);
			// JDBC parameters are numbered from 1, so params[0] binds to the first "?".
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				result.add(reader.read(rs));
			}
			// Commits after every row has been read; on failure the catch rolls back instead.
			conn.commit();
		} catch (SQLException e) {
			log.error("Query failed: " + sql, e);
			AbstractDBHelper.rollbackSafe(conn);
		} finally {
			// The result set is closed first, then the statement, then the connection.
			Database.close(rs);
			close(st, conn);
		}
		return result;
	}

	private static <T> T queryOne(String sql, RowReader<T> reader, Object... params) {
		List<T> rows = query(sql, reader, params);
		// Null covers no matching row and a failed query alike; further rows are ignored.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void close(PreparedStatement st, Connection conn) {
		try {
			if (st != null) {
				st.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.warn("Error closing connection", e);
		}
	}

	private static AccountEnvironmentAccessKey readAccessKey(ResultSet rs) throws SQLException {
		// disabled is stored as a number; any non-zero value means the key is disabled.
		return new AccountEnvironmentAccessKey(rs.getLong("id"), rs.getLong("account_env_id"),
				rs.getString("access_key"), rs.getString("name"), rs.getLong("created"),
				rs.getInt("disabled") != 0, rs.getString("disabled_reason"),
				AbstractDBHelper.auditReadInfo(rs, true));
	}

	private static List<AccountEnvironmentAccessKey> getAccessKeys(long accountEnvironmentId) {
		// Called from inside a row reader, so it opens a second connection while the outer query's
		// connection is still in use; each environment row costs one extra query.
		return query("select * from account_environment_access_key where account_env_id = ?",
				DatabaseServerContext::readAccessKey, accountEnvironmentId);
	}

	@Override
	public boolean isCloud() {
		// Off unless service.cloud is set; storage permission below follows the same setting.
		return ServiceProperties.getBoolean("service.cloud", false);
	}

	@Override
	public boolean isEmailEnabled() {
		// Defaults to false, so mail is off until mail.enabled is set.
		return ServiceProperties.getBoolean("mail.enabled", false);
	}

	@Override
	public TemplateStore getTemplateStore() {
		return TemplateStoreFactory.getStore();
	}

	/**
	 * Images held in S3 are a cloud matter; off cloud there is no supplier.
	 */
	@Override
	public ImageSupplier getImageSupplier(boolean userGroupEnabled, AccountEnvironment environment) {
		return null;
	}

	/**
	 * The environment of an enabled key, whether or not the environment and its account are
	 * disabled (the callers check those); null for a missing, unknown or disabled key.
	 */
	@Override
	public AccessCheckedAccountEnvironment getAccountEnvironment(String accessKey) {
		// A null key returns at once, with no query.
		if (accessKey == null) {
			return null;
		}
		// The inner join on account drops an environment whose account row is missing, and
		// k.disabled = 0 leaves out disabled keys.
		return queryOne(SELECT_ENV
				+ "join account_environment_access_key k on k.account_env_id = e.id "
				+ "join account a on a.id = e.account_id "
				+ "where k.access_key = ? and k.disabled = 0",
				rs -> new AccessCheckedAccountEnvironment(rs, getAccessKeys(rs.getLong("id"))),
				accessKey);
	}

	@Override
	public AccountEnvironment getAccountEnvironment(long accountEnvironmentId) {
		return queryOne(SELECT_ENV + "where e.id = ?",
				rs -> new AccountEnvironment(rs, getAccessKeys(rs.getLong("id"))),
				accountEnvironmentId);
	}

	@Override
	public List<AccountEnvironment> getAccountEnvironments(long accountId) {
		// Ordered by id, so the environments of an account come back in creation order of their
		// ids; an unknown account gives an empty list.
		return query(SELECT_ENV + "where e.account_id = ? order by e.id",
				rs -> new AccountEnvironment(rs, getAccessKeys(rs.getLong("id"))), accountId);
	}

	@Override
	public Account getAccount(long accountId) {
		// The account is built with no second argument.
		return queryOne("select * from account where id = ?", rs -> new Account(rs, null), accountId);
	}

	/**
	 * There are no console users on this server.
	 */
	@Override
	public AuthenticatedUser getUserById(long userId) {
		// Every id gets the same placeholder user; no table is read.
		return new AuthenticatedUser(false, "Unknown user", true);
	}

	@Override
	public AccountEnvironmentAccessKey getAccountEnvironmentAccessKeyById(long accountEnvironmentAccessKeyId) {
		return queryOne("select * from account_environment_access_key where id = ?",
				DatabaseServerContext::readAccessKey, accountEnvironmentAccessKeyId);
	}

	@Override
	public String getHostnameFriendly() {
		// The friendly-name setting wins when present. Otherwise the local host name is used, and
		// if the local host cannot be resolved the fallback becomes "localhost".
		try {
			return ServiceProperties.getString("service.hostname.friendly",
					InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			return ServiceProperties.getString("service.hostname.friendly", "localhost");
		}
	}

	@Override
	public boolean lanrarixInfrastructureStoragePermitted(AccountEnvironment accountEnvironment) {
		return isCloud();
	}

	@Override
	public boolean isLanrarixAdmin(User user) {
		return false;
	}

	@Override
	public ProductPlan getProductPlan(long productPlanId) {
		// ProductPlan builds itself from the row through its ResultSet constructor.
		return queryOne("select * from product_plan where id = ?", ProductPlan::new, productPlanId);
	}

	@Override
	public AccountProductPlan getAccountProductPlanByAccountEnvironmentId(long accountEnvironmentId) {
		// The plan is found through the environment's account, and only the latest plan by
		// start_date counts.
		return queryOne("select p.* from account_product_plan p "
				+ "join account_environment e on e.account_id = p.account_id "
				+ "where e.id = ? order by p.start_date desc limit 1",
				AccountProductPlan::new, accountEnvironmentId);
	}

	/**
	 * An account without a product plan does not expire.
	 */
	@Override
	public boolean isAccountExpired(long accountId) {
		AccountProductPlan plan = queryOne("select * from account_product_plan where account_id = ? "
				+ "order by start_date desc limit 1", AccountProductPlan::new, accountId);
		// Only the plan with the latest start_date is checked; older plans do not affect the
		// result.
		return plan != null && plan.isExpired();
	}

	@Override
	public boolean isAccountExpired(Account account) {
		return isAccountExpired(account.getId());
	}

	/**
	 * Null or 0 selects the default vendor product (setting vendor.product.default.id).
	 */
	@Override
	public VendorProduct getVendorProduct(Long vendorProductId) {
		// For example, both null and 0 read vendor.product.default.id, which defaults to 1, while
		// 7 looks up vendor product 7 directly.
		long id = (vendorProductId == null || vendorProductId == 0)
				? ServiceProperties.getLong("vendor.product.default.id", 1) : vendorProductId;
		return queryOne("select * from vendor_product where id = ?", VendorProduct::new, id);
	}

	@Override
	public void publishImageChanged(String imageSource) {
		log.info("Image changed (no cluster to tell): " + imageSource);
	}

	@Override
	public void publishImagesChanged(List<String> imageSources) {
		log.info("Images changed (no cluster to tell): " + imageSources);
	}

	@Override
	public void publishBadTemplateRender(long accountEnvironmentId, String sourceTemplate,
			String docName, String errorMessage) {
		log.warn("Bad template render (no cluster to tell): accountEnv=" + accountEnvironmentId
				+ " template=" + sourceTemplate + " doc=" + docName + " error=" + errorMessage);
	}

	@Override
	public void publishAWSEmailSent(String emailId, Long accountId) {
		log.info("Email sent (no cluster to tell): id=" + emailId + " account=" + accountId);
	}

	@Override
	public void recordAccessKeyUse(AccountEnvironment accEnv, String requestTarget) {
		// Logged at debug level only; no use is stored.
		log.debug("Access key use: accountEnv=" + accEnv.getId() + " target=" + requestTarget);
	}

	private static PermissionCheckResult denied(String what) {
		// Shared by every permission method; what names the check in the detail message, so logs
		// show which check was refused.
		return new PermissionCheckResult(false, null, null, null, null, "Not permitted",
				what + ": there are no console users on this server");
	}

	@Override
	public PermissionCheckResult hasAccountPermission(RequestSource requestSource,
			RequestPermissionsRequired requestPermissionRequired, RequestTarget requestTarget) {
		return denied("account permission");
	}

	@Override
	public PermissionCheckResult hasEnvironmentPermission(RequestSource requestSource,
			RequestPermissionsRequired requestPermissionRequired, RequestTarget requestTarget) {
		return denied("environment permission");
	}

	@Override
	public boolean isUserConsoleAccessKey(String accessKey) {
		return false;
	}

	@Override
	public PermissionCheckResult checkUserConsoleCallToPublicEndpoint(String accessKey,
			RequestPermissionsRequired requestPermissionRequired, String restEndPoint, Logger logger) {
		return denied("user console call to " + restEndPoint);
	}

	@Override
	public PermissionCheckResult hasSelfPermission(RequestSource requestSource, RequestTarget requestTarget) {
		return denied("self permission");
	}

	/**
	 * Keeps the last 4 characters and masks the rest with '*'.
	 */
	@Override
	public String maskData(String clearText) {
		// Strings of 4 characters or fewer, and null, come back unchanged; for example
		// "1234567890" becomes "******7890".
		if (clearText == null || clearText.length() <= 4) {
			return clearText;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < clearText.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(clearText.substring(clearText.length() - 4)).toString();
	}

	@Override
	public String maskData(String clearText, DataMasking.MaskType maskType) {
		// The mask type is ignored; every type uses the same last-4 rule.
		return maskData(clearText);
	}

	@Override
	public ConverterSemaphore acquireConverter(AccountEnvironment accountEnvironment,
			AccountEnvironmentError.ApplicationArea applicationArea) throws InterruptedException {
		// Blocks until a permit is free; the semaphore is fair, so waiters get permits in arrival
		// order. The permit is taken before the wrapper is built, so an interrupt while waiting
		// leaves no permit held and no wrapper returned.
		converters.acquire();
		return new ConverterSemaphore(converters);
	}

	@Override
	public void captureFirstAPIRender(String apiName, AccountEnvironment accountEnvironment,
			HttpHeaders httpHeaders) {
		log.info("API render via " + apiName + " for accountEnv=" + accountEnvironment.getId());
	}
}
