package com.lanrarix.service.account;

/**
 * Holds the account and environment ids produced when an account is created.
 */
public class AccountCreationObjects
{

  /** The Users Account ID */
  public final long accountId;

  /** The Account Environment ID */
  public final Long environmentId;

  /**
   * The environment id is boxed, so it may be null, while the account id is always set.
   */
  public AccountCreationObjects( long accountId, Long environmentId )
  {
    this.accountId = accountId;
    this.environmentId = environmentId;
  }
}
