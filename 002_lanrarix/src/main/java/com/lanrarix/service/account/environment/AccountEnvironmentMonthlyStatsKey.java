/*
 * Identifies one environment's statistics for one month by internal id, public id, year and month.
 * equals and hashCode use only the public id, year and month, while compareTo orders by internal
 * id, then year, then month, so hashing and sorting rely on different fields.
 */
package com.lanrarix.service.account.environment;

import com.lanrarix.web.service.rest.AllFieldAccessStrategy;

import javax.json.bind.annotation.JsonbTransient;
import javax.json.bind.annotation.JsonbVisibility;

/**
 * Holds a key for identifying monthly account environment stats
 * 
 *
 */
@JsonbVisibility(AllFieldAccessStrategy.class)
public class AccountEnvironmentMonthlyStatsKey
    implements Comparable<AccountEnvironmentMonthlyStatsKey> {
  /**
   * Left out of JSON output, so only the public id is exposed to callers.
   */
  @JsonbTransient
  private final Long envId;
  private final String envIdPublic;
  private final Integer year;
  private final Integer month;

  public AccountEnvironmentMonthlyStatsKey(Long envId, String envIdPublic, Integer year,
      Integer month) {
    this.envId = envId;
    this.envIdPublic = envIdPublic;
    this.year = year;
    this.month = month;
  }

  public String getAccountEnvIdPublic() {
    return envIdPublic;
  }

  public Long getAccountEnvId() {
    return envId;
  }

  public Integer getYear() {
    return year;
  }

  public Integer getMonth() {
    return month;
  }

  /**
   * Combines the three fields used by equals with the usual multiply-by-31 scheme, counting a null
   * field as zero, so keys that are equal share a hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((envIdPublic == null) ? 0 : envIdPublic.hashCode());
    result = prime * result + ((month == null) ? 0 : month.hashCode());
    result = prime * result + ((year == null) ? 0 : year.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AccountEnvironmentMonthlyStatsKey other = (AccountEnvironmentMonthlyStatsKey) obj;
    if (envIdPublic == null) {
      if (other.envIdPublic != null)
        return false;
    } else if (!envIdPublic.equals(other.envIdPublic))
      return false;
    if (month == null) {
      if (other.month != null)
        return false;
    } else if (!month.equals(other.month))
      return false;
    if (year == null) {
      if (other.year != null)
        return false;
    } else if (!year.equals(other.year))
      return false;
    return true;
  }

  /**
   * Compares numerically field by field and returns at the first difference; for example, the same
   * environment and year with months 3 and 11 gives -1. A null argument is compared as if all its
   * fields were zero.
   */
  @Override
  public int compareTo(AccountEnvironmentMonthlyStatsKey o) {
    long id1 = envId;
    long id2 = o == null ? 0 : o.envId.longValue();
    if (id1 < id2) {
      return -1;
    } else if (id1 > id2) {
      return 1;
    }

    int y1 = year;
    int y2 = o == null ? 0 : o.year.intValue();
    if (y1 < y2) {
      return -1;
    } else if (y1 > y2) {
      return 1;
    }

    int m1 = month;
    int m2 = o == null ? 0 : o.month.intValue();
    if (m1 < m2) {
      return -1;
    } else if (m1 > m2) {
      return 1;
    }

    return 0;
  }

  @Override
  public String toString() {
    return "AccountEnvironmentMonthlyStatsKey [envIdPublic=" + envIdPublic + ", year=" + year
        + ", month=" + month + "]";
  }
}
