/*
 * Records the outcome of checking one webhook definition field: which field, whether it failed,
 * whether the failure blocks use of the webhook, and a message. The invalid and fatal factories
 * both set the invalid flag, and only fatal sets the fatal flag, so every factory-made fatal
 * result also counts as invalid. The no-argument constructor leaves both flags false so the fields
 * can be filled through setters.
 */
package com.lanrarix.service.webhook.validation;

public class WebHookFieldValidationResult {

  /**
   * Constant names appear verbatim in throwIfFatal messages, e.g. Field "URL": must be specified.
   */
  public enum FieldName {
    NAME,
    URL,
    HTTP_METHOD,
    HTTP_CONTENT_TYPE,
    HTTP_AUTH_USER,
    HTTTP_AUTH_PW;
  }
  
  private FieldName fieldName;
  private boolean isInvalid;
  private boolean isFatal;
  private String message;
  
  public WebHookFieldValidationResult() {
    
  }
  
  public WebHookFieldValidationResult(FieldName fieldName, 
                                      boolean isInvalid, 
                                      boolean isFatal, 
                                      String message) {
    this.fieldName = fieldName;
    this.isInvalid = isInvalid;
    this.isFatal = isFatal;
    this.message = message;
  }
  
  public static WebHookFieldValidationResult invalid(FieldName fieldName, 
                                                     String message) {
    return new WebHookFieldValidationResult(fieldName, true, false, message);
  }
  
  public static WebHookFieldValidationResult fatal(FieldName fieldName, 
                                                   String message) {
    return new WebHookFieldValidationResult(fieldName, true, true, message);
  }

  public FieldName getFieldName() {
    return fieldName;
  }

  public void setFieldName(FieldName fieldName) {
    this.fieldName = fieldName;
  }

  public boolean isInvalid() {
    return isInvalid;
  }

  public void setInvalid(boolean isInvalid) {
    this.isInvalid = isInvalid;
  }

  public boolean isFatal() {
    return isFatal;
  }

  public void setFatal(boolean isFatal) {
    this.isFatal = isFatal;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
  
}
