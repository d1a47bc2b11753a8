/*
 * Carries a list of monthly environment statistics back to a caller; add appends holders in call
 * order and keeps duplicates, and JsonbNillable makes null properties appear in the JSON rather
 * than being dropped.
 */
package com.lanrarix.service.account.environment;

import com.lanrarix.web.service.rest.AllFieldAccessStrategy;
import com.lanrarix.web.service.rest.DWSResponseBaseEntity;

import java.util.ArrayList;
import java.util.Collection;

import javax.json.bind.annotation.JsonbNillable;
import javax.json.bind.annotation.JsonbVisibility;

/**
 * Contains monthly statistics for an account environment
 *
 */
@JsonbVisibility(AllFieldAccessStrategy.class)
@JsonbNillable
public class AccountEnvironmentMonthlyStatsResponse extends DWSResponseBaseEntity {

  Collection<AccountEnvironmentMonthlyStatsHolder> stats =
      new ArrayList<AccountEnvironmentMonthlyStatsHolder>();

  public void add(AccountEnvironmentMonthlyStatsHolder stats) {
    this.stats.add(stats);
  }

}
