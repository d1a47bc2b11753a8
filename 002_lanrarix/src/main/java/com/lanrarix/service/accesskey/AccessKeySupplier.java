package com.lanrarix.service.accesskey;

/**
 * Produces an access key string for the given user id.
 */
public interface AccessKeySupplier {
  /**
   * The security Identifier assigned to the user
   * 
   * @return the identifier
   */
  public abstract String generateAccessKey(long userId);
}
