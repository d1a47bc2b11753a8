package com.lanrarix.template;

/**
 * A TemplateAlreadyExistsException is thrown when the template
 * store already contains a working copy of a template that you
 * an attempting to create.
 */
public class TemplateAlreadyExistsException extends TemplateStoreException {

  /**
   * Subclass of TemplateStoreException, so its handlers catch this too. analysisCorruptError is
   * always false here.
   */
  public TemplateAlreadyExistsException() {
    super();
  }

  public TemplateAlreadyExistsException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public TemplateAlreadyExistsException(final String message) {
    super(message);
  }

  public TemplateAlreadyExistsException(final Throwable cause) {
    super(cause);
  }

}
