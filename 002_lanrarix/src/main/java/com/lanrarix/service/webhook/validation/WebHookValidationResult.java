/*
 * Aggregates one webhook validation run: an overall flag and summary message, plus five result
 * lists, one for definition fields and four for body parameters, headers, response parameters and
 * response headers. WebHookValidator.validate fills all five lists, then sets the flag and
 * message. Callers can then ask hasFatalValidationFail or call throwIfFatal, which both walk the
 * lists in the same order. Both methods, like validate's counting, iterate every list directly, so
 * all five must be set first.
 */
package com.lanrarix.service.webhook.validation;

import java.util.ArrayList;
import java.util.List;

public class WebHookValidationResult {

  /**
   * Set by WebHookValidator.validate to true only when no field or parameter result is invalid;
   * false until then.
   */
  private boolean isValid;
  private String message;
  /**
   * Each list stays null until its setter or addFieldResult runs.
   */
  private List<WebHookFieldValidationResult> fieldValidations;
  private List<WebHookParamValidationResult> paramValidations;
  private List<WebHookParamValidationResult> headerValidations;
  private List<WebHookParamValidationResult> responseParamValidations;
  private List<WebHookParamValidationResult> responseHeaderValidations;
  
  public boolean isValid() {
    return isValid;
  }
  
  public void setValid(boolean isValid) {
    this.isValid = isValid;
  }
  
  /**
   * Checks fields, parameters, headers, response parameters, then response headers, and skips each
   * later list once a fatal entry is found. Non-fatal invalid entries never affect the answer.
   */
  public boolean hasFatalValidationFail() {
    boolean hasFatal = false;
    fieldValidationLoop: for(WebHookFieldValidationResult r : fieldValidations) {
      if(r.isFatal()) {
        hasFatal = true;
        break fieldValidationLoop;
      }
    }
    
    if(!hasFatal) {
      paramValidationLoop: for(WebHookParamValidationResult r : paramValidations) {
        if(r.isFatal()) {
          hasFatal = true;
          break paramValidationLoop;
        }
      }
    }
    if(!hasFatal) {
      headerValidationLoop: for(WebHookParamValidationResult r : headerValidations) {
        if(r.isFatal()) {
          hasFatal = true;
          break headerValidationLoop;
        }
      }
    }
    if(!hasFatal) {
      responseParamValidationLoop: for(WebHookParamValidationResult r : responseParamValidations) {
        if(r.isFatal()) {
          hasFatal = true;
          break responseParamValidationLoop;
        }
      }
    }
    if(!hasFatal) {
      responseHeaderValidationLoop: for(WebHookParamValidationResult r : responseHeaderValidations) {
        if(r.isFatal()) {
          hasFatal = true;
          break responseHeaderValidationLoop;
        }
      }
    }
    return hasFatal;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public List<WebHookFieldValidationResult> getFieldValidations() {
    return fieldValidations;
  }

  public void setFieldValidations(List<WebHookFieldValidationResult> fieldValidations) {
    this.fieldValidations = fieldValidations;
  }

  public List<WebHookParamValidationResult> getParamValidations() {
    return paramValidations;
  }

  public void setParamValidations(List<WebHookParamValidationResult> paramValidations) {
    this.paramValidations = paramValidations;
  }

  public List<WebHookParamValidationResult> getHeaderValidations() {
    return headerValidations;
  }

  public void setHeaderValidations(List<WebHookParamValidationResult> headerValidations) {
    this.headerValidations = headerValidations;
  }

  public List<WebHookParamValidationResult> getResponseParamValidations() {
    return responseParamValidations;
  }

  public void setResponseParamValidations(List<WebHookParamValidationResult> responseParamValidations) {
    this.responseParamValidations = responseParamValidations;
  }

  public List<WebHookParamValidationResult> getResponseHeaderValidations() {
    return responseHeaderValidations;
  }

  public void setResponseHeaderValidations(List<WebHookParamValidationResult> responseHeaderValidations) {
    this.responseHeaderValidations = responseHeaderValidations;
  }
  
  /**
   * Creates the field list on first use so results can be appended one at a time without a prior
   * setter call; a later setFieldValidations replaces the whole list.
   */
  public void addFieldResult(WebHookFieldValidationResult result) {
    if(fieldValidations == null) {
      fieldValidations = new ArrayList<WebHookFieldValidationResult>();
    }
    fieldValidations.add(result);
  }
  
  /**
   * Throws for the first fatal entry, in the same list order as hasFatalValidationFail, and
   * returns normally if there is none. Field entries are reported by enum name and every other
   * list with a Parameter prefix, e.g. a fatal NAME result with message must be specified yields
   * Field "NAME": must be specified.
   */
  public void throwIfFatal() throws WebHookValidationException {
    for(WebHookFieldValidationResult r : fieldValidations) {
      if(r.isFatal()) {
        throw new WebHookValidationException("Field \"" + r.getFieldName().name() + "\": " + r.getMessage());
      }
    }

    for(WebHookParamValidationResult r : paramValidations) {
      if(r.isFatal()) {
        throw new WebHookValidationException("Parameter \"" + r.getName() + "\": " + r.getMessage());
      }
    }

    // Headers and both response lists share the Parameter label, so the message alone does not
    // tell which list held the entry.
    for(WebHookParamValidationResult r : headerValidations) {
      if(r.isFatal()) {
        throw new WebHookValidationException("Parameter \"" + r.getName() + "\": " + r.getMessage());
      }
    }

    for(WebHookParamValidationResult r : responseParamValidations) {
      if(r.isFatal()) {
        throw new WebHookValidationException("Parameter \"" + r.getName() + "\": " + r.getMessage());
      }
    }
    
    for(WebHookParamValidationResult r : responseHeaderValidations) {
      if(r.isFatal()) {
        throw new WebHookValidationException("Parameter \"" + r.getName() + "\": " + r.getMessage());
      }
    }
  }
}
