package com.lanrarix.service.account.environment;

/**
 * Environment performance profile to manage any platform resources required for the specific
 * platform
 * 
 *
 */
public enum AccountEnvironmentPerformanceProfile {
  PRODUCTION(0), DEV(1);

  private final int id;

  private AccountEnvironmentPerformanceProfile(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * True only for DEV, whose id is 1.
   */
  public boolean isLow() {
    return id == 1;
  }

  /**
   * Only 0 maps to PRODUCTION; every other value, including unknown ones, maps to DEV.
   */
  public static AccountEnvironmentPerformanceProfile forId(int id) {
    if (id == 0) {
      return PRODUCTION;
    } else {
      return DEV;
    }
  }
}
