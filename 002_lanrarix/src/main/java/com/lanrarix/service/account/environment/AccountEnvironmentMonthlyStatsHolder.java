/*
 * Collects one month's page count, document count, page quota and extra named counters for an
 * account environment, under an AccountEnvironmentMonthlyStatsKey. The quota is either filled in
 * by setKey through a PageQuotaSupplier or set directly, and compareTo orders holders by their
 * keys so that lists of them can be sorted.
 */
package com.lanrarix.service.account.environment;

import java.util.Map;

import javax.json.bind.annotation.JsonbPropertyOrder;

/**
 * Holds monthly statistics for an account environment
 *
 */
@JsonbPropertyOrder({"key", "pageCount", "pageQuota", "documentCount", "otherStats"})
public class AccountEnvironmentMonthlyStatsHolder
    implements Comparable<AccountEnvironmentMonthlyStatsHolder> {
  private AccountEnvironmentMonthlyStatsKey key;
  private long pageCount;
  private long pageQuota;
  private long documentCount;
  private Map<String, Long> otherStats;



  /**
   * Create empty stats
   */
  public AccountEnvironmentMonthlyStatsHolder() {}

  public AccountEnvironmentMonthlyStatsKey getKey() {
    return key;
  }

  // When a supplier is given, the quota is looked up with the key's internal environment id; with
  // a null supplier the quota keeps its previous value.
  public void setKey(AccountEnvironmentMonthlyStatsKey key, PageQuotaSupplier valueSupplier) {
    this.key = key;
    if (valueSupplier != null) {
      this.pageQuota = valueSupplier.getPageQuota(key.getAccountEnvId());
    }
  }

  // The count is held as a primitive, so this never returns null and reads zero until set.
  public Long getPageCount() {
    return pageCount;
  }

  public void setPageCount(Long pageCount) {
    this.pageCount = pageCount;
  }

  public Long getDocumentCount() {
    return documentCount;
  }

  public void setDocumentCount(Long documentCount) {
    this.documentCount = documentCount;
  }

  public Map<String, Long> getOtherStats() {
    return otherStats;
  }

  public long getPageQuota() {
    return pageQuota;
  }

  public void setPageQuota(long pageQuota) {
    this.pageQuota = pageQuota;
  }

  public void setOtherStats(Map<String, Long> otherStats) {
    this.otherStats = otherStats;
  }

  // Holders without a key sort after every keyed holder, and two keyless holders compare equal.
  @Override
  public int compareTo(AccountEnvironmentMonthlyStatsHolder o) {
    if (key == null) {
      if (o.key == null) {
        return 0;
      } else {
        return 1;
      }
    } else if (o == null || o.key == null) {
      return -1;
    } else {
      return key.compareTo(o.key);
    }

  }



  public interface PageQuotaSupplier {
    public long getPageQuota(long accountEnvId);
  }
}
