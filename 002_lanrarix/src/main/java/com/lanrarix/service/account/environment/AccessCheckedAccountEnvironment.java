package com.lanrarix.service.account.environment;

import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * An {@link AccountEnvironment} found through one of its access keys, after the key, the
 * environment and its account were checked as enabled.
 */
public class AccessCheckedAccountEnvironment extends AccountEnvironment {

  public AccessCheckedAccountEnvironment(ResultSet rs, List<AccountEnvironmentAccessKey> accessKeys)
      throws SQLException {
    super(rs, accessKeys);
  }
}
