/*
 * Adds no state to TemplateStoreException, so handlers for that type also catch it; each
 * constructor passes its arguments straight to the parent.
 */
package com.lanrarix.template.store.database;

import com.lanrarix.template.TemplateStoreException;

public class DatabaseTemplateStoreTableStructureException extends TemplateStoreException {

  public DatabaseTemplateStoreTableStructureException() {
    super();
  }

  public DatabaseTemplateStoreTableStructureException(String message) {
    super(message);
  }

  public DatabaseTemplateStoreTableStructureException(String message, Throwable t) {
    super(message, t);
  }

}
