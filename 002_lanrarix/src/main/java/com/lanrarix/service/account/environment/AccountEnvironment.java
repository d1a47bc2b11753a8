package com.lanrarix.service.account.environment;

import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.data.AbstractDBHelper;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.util.UrlUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holder class for a specific {@link AccountEnvironment} data instance
 */
public class AccountEnvironment {

  private static final Logger log = LogManager.getLogger(AccountEnvironment.class);

  public static final String DUMMY_ACCESS_KEY = "dummyAccessKey";
  public static final long DUMMY_ACCOUNT_ENV_ID = 1;
  /**
   * Shared placeholder environment with id 1, account 0 and public id "0". It has no access keys,
   * so hasAccessKey and getAccessKey never match on it, and its zero page quota is not enforced.
   */
  public static final AccountEnvironment DUMMY_ACCOUNT_ENV =
      new AccountEnvironment(DUMMY_ACCOUNT_ENV_ID, 0, "0", null, null, false, null, null, false,
          false, null, null, 0, false, null, AccountEnvironmentPerformanceProfile.DEV, null, 0);

  // underlying database key for use with internal queries and caches
  private final long id;

  // the database key for the account that owns this environment
  private final long accountId;

  private final String idPublic;

  // the friendly name of this environment
  private final String name;

  // the date and time at which this environment was created
  private final Date created;

  private final boolean disabled;

  private final String disabledReason;

  private final String[] allowedExternalUrlResources;

  private final boolean captureRenderData;

  private final boolean allowTemplatePaddedFields;

  private final Integer renderQueueOverrideMaxPerServerQueued;

  private final Integer renderQueueOverrideMaxPerServerParallel;

  /**
   * A negative quota never limits pages in isPageHardLimited, whatever pageQuotaEnforced says.
   */
  private final long pageQuota;

  private final boolean pageQuotaEnforced;

  private final String theme;

  private final AccountEnvironmentPerformanceProfile performanceProfile;

  private final List<AccountEnvironmentAccessKey> accessKeys;

  private final long vendorProductId;


  /**
   * Creates an {@link AccountEnvironment} instance (note that limitations in the returned object may
   * make it inappropriate for direct storage in the database)
   * 
   * @param name the friendly name of this {@link AccountEnvironment}
   * @param accountId the ID of the account that owns the environment
   * @param pageQuota the page quota assigned for the environment
   * @param pageQuotaEnforced true if the page quota is to be enforced
   * @param theme the theme name for the environment
   * @param performanceProfile the performance profile to be used for the environment
   * @param vendorProductId the vendor product ID for identifying the account environment's vendor
   *        product from the available configuration, or zero if the default vendor product is to be
   *        used
   */
  public AccountEnvironment(String name, long accountId, long pageQuota, boolean pageQuotaEnforced,
      String theme, AccountEnvironmentPerformanceProfile performanceProfile, long vendorProductId) {
    this.accountId = accountId;
    this.name = name;
    this.pageQuota = pageQuota;
    this.pageQuotaEnforced = pageQuotaEnforced;
    this.vendorProductId = vendorProductId;
    this.performanceProfile = performanceProfile;
    // An id of -1 marks an environment not built from a database row. Its public id, creation date
    // and access keys stay null, so key lookups find nothing.
    this.id = -1;
    this.idPublic = null;
    this.created = null;
    this.disabled = false;
    this.disabledReason = null;
    this.allowedExternalUrlResources = null;
    this.captureRenderData = false;
    this.allowTemplatePaddedFields = false;
    this.renderQueueOverrideMaxPerServerQueued = null;
    this.renderQueueOverrideMaxPerServerParallel = null;
    this.accessKeys = null;
    this.theme = theme;
  }

  /**
   * Creates an {@link AccountEnvironment} instance from the specified parameters
   * 
   * @param id the ID of the {@link AccountEnvironment}
   * @param accountId the ID of the account that owns the environment
   * @param idPublic the public ID of the {@link AccountEnvironment}
   * @param name the friendly name of this {@link AccountEnvironment}
   * @param created the creation date of this {@link AccountEnvironment}
   * @param disabled indicates if this {@link AccountEnvironment} is enabled or not
   * @param disabled_reason a message describing the reason why this {@link AccountEnvironment} has
   *        been disabled
   * @param pageQuota the page quota assigned for the environment
   * @param pageQuotaEnforced true if the page quota is to be enforced
   * @param theme the theme name for the environment
   * @param allowedExternalUrlResources an array of URL resources for which templates and their SQL
   *        queries are allowed to access
   * @param captureRenderData true if capture of render data is enabled
   * @param allowTemplatePaddedFields true if fixed field padding is allowed in templates
   * @param performanceProfile the performance profile to be used for the environment
   * @param accessKeys the list of {@link AccountEnvironmentAccessKey access keys} for the
   *        environment
   * @param vendorProductId the vendor product ID for identifying the account environment's vendor
   *        product from the available configuration, or zero if the default vendor product is to be
   *        used
   */
  public AccountEnvironment(long id, long accountId, String idPublic, String name, Date created,
      boolean disabled, String disabled_reason, String[] allowedExternalUrlResources,
      boolean captureRenderData, boolean allowTemplatePaddedFields,
      Integer renderQueueOverrideMaxPerServerQueued,
      Integer renderQueueOverrideMaxPerServerParallel, long pageQuota, boolean pageQuotaEnforced,
      String theme, AccountEnvironmentPerformanceProfile performanceProfile,
      List<AccountEnvironmentAccessKey> accessKeys, long vendorProductId) {
    this.id = id;
    this.accountId = accountId;
    this.idPublic = idPublic;
    this.name = name;
    this.created = created;
    this.disabled = disabled;
    this.disabledReason = disabled_reason;
    this.allowedExternalUrlResources = allowedExternalUrlResources;
    this.captureRenderData = captureRenderData;
    this.allowTemplatePaddedFields = allowTemplatePaddedFields;
    this.renderQueueOverrideMaxPerServerQueued = renderQueueOverrideMaxPerServerQueued;
    this.renderQueueOverrideMaxPerServerParallel = renderQueueOverrideMaxPerServerParallel;
    this.pageQuota = pageQuota;
    this.pageQuotaEnforced = pageQuotaEnforced;
    this.accessKeys = accessKeys;
    this.vendorProductId = vendorProductId;
    this.theme = theme;
    this.performanceProfile = performanceProfile;
  }


  /**
   * Builds an environment from a row. Integer flag columns count as true when non-zero, and
   * "created" is read as epoch milliseconds. An empty resource column becomes null, and a
   * performance_profile of 0 gives PRODUCTION while any other value gives DEV. The caller supplies
   * the access keys.
   */
  public AccountEnvironment(ResultSet rs, List<AccountEnvironmentAccessKey> accessKeys)
      throws SQLException {
    this(rs.getLong("id"), rs.getLong("account_id"), rs.getString("id_public"),
        rs.getString("name"), new Date(rs.getLong("created")), rs.getInt("disabled") != 0,
        rs.getString("disabled_reason"),
        splitUrlResources(rs.getString("allowed_external_url_resources")),
        rs.getInt("capture_render_data") != 0, rs.getInt("allow_template_padded_fields") != 0,
        AbstractDBHelper.getIntValue(rs, "render_queue_override_max_per_server_queued"),
        AbstractDBHelper.getIntValue(rs, "render_queue_override_max_per_server_parallel"),
        rs.getLong("page_quota"), rs.getInt("page_quota_enforced") != 0, rs.getString("theme"),
        AccountEnvironmentPerformanceProfile.forId(rs.getInt("performance_profile")), accessKeys,
        rs.getLong("vendor_product_id"));
  }

  public long getId() {
    return id;
  }

  public long getAccountId() {
    return accountId;
  }

  public String getIdPublic() {
    return idPublic;
  }

  public String getName() {
    return name;
  }

  public Date getCreated() {
    return created;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public String getDisabledReason() {
    return disabledReason;
  }

  /**
   * Returns the stored array itself, so changes made by a caller are seen by this instance.
   */
  public String[] getAllowedExternalUrlResources() {
    return allowedExternalUrlResources;
  }

  public String getAllowedExternalUrlResourcesAsString() {
    return joinUrlResources(allowedExternalUrlResources);
  }

  /**
   * True whenever an array is held, even an empty one. A stored value of ";" splits to an empty
   * array, so this returns true while no URL can match.
   */
  public boolean isAllowedExternalUrlResources() {
    return allowedExternalUrlResources != null;
  }

  public boolean isCaptureRenderData() {
    return captureRenderData;
  }

  public boolean isAllowTemplatePaddedFields() {
    return allowTemplatePaddedFields;
  }

  public Integer getRenderQueueOverrideMaxPerServerQueued() {
    return renderQueueOverrideMaxPerServerQueued;
  }

  public Integer getRenderQueueOverrideMaxPerServerParallel() {
    return renderQueueOverrideMaxPerServerParallel;
  }

  public long getPageQuota() {
    return pageQuota;
  }

  public boolean isPageQuotaEnforced() {
    return pageQuotaEnforced;
  }

  public String getTheme() {
    return theme;
  }

  public AccountEnvironmentPerformanceProfile getPerformanceProfile() {
    return performanceProfile;
  }

  public List<AccountEnvironmentAccessKey> getAccessKeys() {
    return accessKeys;
  }

  /**
   * Exact, case-sensitive match where the first matching key wins. Returns null when the list is
   * null or nothing matches.
   */
  public AccountEnvironmentAccessKey getAccessKey(String accessKeyStr) {
    AccountEnvironmentAccessKey key = null;
    if (this.accessKeys != null) {
      for (AccountEnvironmentAccessKey k : this.accessKeys) {
        if (k.getAccessKey().equals(accessKeyStr)) {
          key = k;
          break;
        }
      }
    }
    return key;
  }

  public AccountEnvironmentAccessKey getAccessKeyById(long id) {
    AccountEnvironmentAccessKey key = null;
    if (accessKeys != null) {
      for (AccountEnvironmentAccessKey k : accessKeys) {
        if (k.getId() == id) {
          key = k;
          break;
        }
      }
    }
    return key;
  }

  public long getVendorProductId() {
    return vendorProductId;
  }

  /**
   * Hard limit applies only when the quota is enforced, the quota is 0 or more, and the count is
   * strictly above it. With a quota of 1000, a count of 1000 is allowed and 1001 is limited.
   */
  public boolean isPageHardLimited(long currentPageCount) {
    if (isPageQuotaEnforced() && pageQuota > -1 && currentPageCount > pageQuota) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Uses the same exact match as getAccessKey, so it equals getAccessKey(key) != null.
   */
  public boolean hasAccessKey(String key) {
    boolean found = false;
    if (this.accessKeys != null) {
      for (AccountEnvironmentAccessKey ak : this.accessKeys) {
        if (ak.getAccessKey().equals(key)) {
          found = true;
          break;
        }
      }
    }
    return found;
  }

  public static String getDummyUserAccessKey() {
    return DUMMY_ACCESS_KEY;
  }

  /**
   * Returns the dummy environment's id (1); the dummy environment's accountId is 0.
   */
  public static long getDummyAccountId() {
    return DUMMY_ACCOUNT_ENV_ID;
  }

  /**
   * Check if the given {@link #getAllowedExternalUrlResources allowed external resource} resource
   * url is permitted. The resource url is matched against each allowed resource url, either as a
   * prefix or as a wildcard pattern.
   * 
   * @param resourceUrl the url for the external resource in question
   * @param compareCaseInsensitive if to perform the match with strings in a case-insensitive manner
   * @param compareDecodeUrls if to perform the match after each allowed resource url and the
   *        resource url in question have been URL decoded into UTF-8
   * @return true if allowed, else false
   */
  public boolean isAllowedExternalUrlResource(final String resourceUrl,
      boolean compareCaseInsensitive, boolean compareDecodeUrls) {
    boolean result = false;
    // With no allowed resources, or a null or empty URL, nothing is allowed.
    if (allowedExternalUrlResources != null && !StringUtilities.isEmpty(resourceUrl)) {
      // setup the url to be compared against, so we do all that work only once
      String compareResourceUrl =
          getCaseSetDecodedUrl(resourceUrl, compareCaseInsensitive, compareDecodeUrls);

      for (String whiteListedPrefix : allowedExternalUrlResources) {
        // An empty entry would prefix-match every URL, so it allows nothing.
        if (StringUtilities.isEmpty(whiteListedPrefix)) {
          continue;
        }

        // Each entry gets the same case and decoding treatment as the URL, so both sides are
        // compared in the same form. Reassigning the loop variable leaves the stored array
        // unchanged.
        whiteListedPrefix =
            getCaseSetDecodedUrl(whiteListedPrefix, compareCaseInsensitive, compareDecodeUrls);
        if (whiteListedPrefix.contains("*")) {
          // wildcard
          if (UrlUtilities.matchesWildcardPrefix(compareResourceUrl, whiteListedPrefix)) {
            result = true;
            break;
          }
        } else if (compareResourceUrl.startsWith(whiteListedPrefix)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Create the url string for a url to be compared in {@link #isAllowedExternalUrlResource}
   * 
   * @param url the url string to be setup
   * @param compareCaseInsensitive true if case-insensitive
   * @param compareDecodeUrls if to UTF-8 decoded
   * @return the setup string
   */
  private static String getCaseSetDecodedUrl(String url, boolean compareCaseInsensitive,
      boolean compareDecodeUrls) {
    // Lower-casing runs before decoding, so characters produced by decoding keep their case.
    if (compareCaseInsensitive) {
      url = url.toLowerCase();
    }
    if (compareDecodeUrls) {
      try {
        // URLDecoder also turns "+" into a space, and a malformed "%" escape throws
        // IllegalArgumentException, which is not caught here.
        url = URLDecoder.decode(url, "utf-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is always available on Java, so this path is not expected. If it happens, the URL
        // is returned undecoded but possibly lower-cased.
        log.warn("URL decoding not possible because utf-8 encoding is not supported");
      }
    }
    return url;
  }

  /**
   * Split a semi-colon-delimited string of {@link AccountEnvironment#getAllowedExternalUrlResources
   * allowed external URL resources} into an array of strings
   * 
   * @param resources the resources to be split, or null if none
   * @return the resources as an array of strings, or null if none
   */
  private static String[] splitUrlResources(String resources) {
    // Null or empty text gives null, not an empty array, so "no resources" has a single form.
    if (StringUtilities.isEmpty(resources)) {
      return null;
    }
    // String.split drops trailing empty entries, so "a;b;" gives two entries, while ";a" keeps a
    // leading empty entry.
    return resources.split(";");
  }

  /**
   * Join an array of {@link AccountEnvironment#getAllowedExternalUrlResources allowed external URL
   * resources} into a semi-colon-delimited string
   * 
   * @param resources the resources to be joined, or null if none
   * @return the resources returned as a joined string, or null if none
   */
  private static String joinUrlResources(String resources[]) {
    // Inverse of splitUrlResources. A null or empty array gives null, and entries are joined with
    // ";" in array order.
    String resourceStr = null;
    if (resources != null && resources.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (String r : resources) {
        if (sb.length() > 0) {
          sb.append(";");
        }
        sb.append(r);
      }
      resourceStr = sb.toString();
    }
    return resourceStr;
  }


}
