/*
 * Records the outcome of checking one named webhook parameter or header: its name, the invalid and
 * fatal flags, and a message that WebHookValidator takes from the exception raised by the check.
 * The flag rules match the field result: invalid() sets only the invalid flag, and fatal() sets
 * both.
 */
package com.lanrarix.service.webhook.validation;

public class WebHookParamValidationResult {

  private String name;
  private boolean isInvalid;
  private boolean isFatal;
  private String message;
  
  public WebHookParamValidationResult() {
    
  }
  
  public WebHookParamValidationResult(String name, 
                                      boolean isInvalid, 
                                      boolean isFatal, 
                                      String message) {
    this.name = name;
    this.isInvalid = isInvalid;
    this.isFatal = isFatal;
    this.message = message;
  }
  
  /**
   * Every parameter result WebHookValidator builds comes from this factory, so those results count
   * toward the parameter error total but never trigger throwIfFatal.
   */
  public static WebHookParamValidationResult invalid(String name, 
                                                     String message) {
    return new WebHookParamValidationResult(name, true, false, message);
  }
  
  public static WebHookParamValidationResult fatal(String name, 
                                                   String message) {
    return new WebHookParamValidationResult(name, true, true, message);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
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
