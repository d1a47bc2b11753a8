/*
 * Checked exception that carries only a message about grouping problems.
 */
package com.lanrarix.template.population;

public class DataProviderGroupingException extends Exception
{
  public DataProviderGroupingException(String message)
  {
    super(message);
  }
}
