/*
 * Checked exception thrown by WebHookValidationResult.throwIfFatal, carrying a message that names
 * the first fatal field or parameter.
 */
package com.lanrarix.service.webhook.validation;

public class WebHookValidationException extends Exception {

  private static final long serialVersionUID = 1L;

  public WebHookValidationException(String message, Throwable cause) {
    super(message, cause);
  }

  public WebHookValidationException(String message) {
    super(message);
  }

  
  
}
