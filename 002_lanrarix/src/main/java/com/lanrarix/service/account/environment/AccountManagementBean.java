/*
 * Records billed page and document counts against an environment through StatsManager, as a
 * stateless bean whose calls join an existing container transaction or start one.
 */
package com.lanrarix.service.account.environment;

import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.web.service.init.ServerProperties;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Service bean for managing account environments
 * 
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class AccountManagementBean {

  public void recordBillableStats(AccountEnvironment accountEnvironment, long pageCount,
      long documentCount) {
    StatsManager.setValueAddDelta(accountEnvironment, Stat.COUNT_PAGES, pageCount);
    StatsManager.setValueAddDelta(accountEnvironment, Stat.COUNT_DOCUMENTS, documentCount);
    // When a region is configured, the same counts are also recorded under region-named variants
    // of each stat, so both the overall and the per-region figures receive them.
    if (ServerProperties.getRegionLanrarix() != null) {
      String regionName = ServerProperties.getRegionLanrarix().getName();
      StatsManager.setValueAddDelta(accountEnvironment,
          Stat.dynamicStat(Stat.COUNT_PAGES, regionName), pageCount);
      StatsManager.setValueAddDelta(accountEnvironment,
          Stat.dynamicStat(Stat.COUNT_DOCUMENTS, regionName), documentCount);
    }
  }

}
