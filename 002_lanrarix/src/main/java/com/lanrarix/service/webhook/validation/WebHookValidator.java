/*
 * Validates a webhook definition and reports every problem in a WebHookValidationResult rather
 * than stopping at the first. validate runs the field checks (name, URL, HTTP method, content
 * type, auth credentials) and the parameter checks, then counts invalid entries across all five
 * result lists to set the valid flag and a summary message. Length limits come from service
 * properties. Body parameters are also checked against the declared content type, which includes
 * parsing the single JSON or XML body. All methods are static and keep no state between calls.
 */
package com.lanrarix.service.webhook.validation;

import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.defn.ImmutableWebHook;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;
import com.lanrarix.service.webhook.defn.ImmutableWebHookParam;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.preparation.FieldSubstitutingValueProcessor;
import com.lanrarix.service.webhook.preparation.PrioritisedFieldLookup;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class WebHookValidator {

  /**
   * Each limit is fixed once at class initialisation from ServiceProperties.getInt, so a later
   * property change does not reach these constants while the class stays loaded.
   */
  public static final int NAME_LENGTH_MAX               = ServiceProperties.getInt("webhook.field.name.maxLen",100);
  public static final int URL_LENGTH_MAX                = ServiceProperties.getInt("webhook.field.url.maxLen",500);
  public static final int URL_HTTP_METHOD_MAX           = ServiceProperties.getInt("webhook.field.httpMethod.maxLen",50);
  public static final int URL_HTTP_CONTENT_TYPE_MAX     = ServiceProperties.getInt("webhook.field.httpContentType.maxLen",50);
  public static final int URL_HTTP_AUTH_USER_MAX        = ServiceProperties.getInt("webhook.field.httpAuthUser.maxLen",250);
  public static final int URL_HTTP_AUTH_PW_MAX          = ServiceProperties.getInt("webhook.field.httpAuthPw.maxLen",250);
  
  /**
   * validateContentType accepts a declared type only if MediaType.equals matches one of these.
   * That comparison covers type, subtype and parameters, so a value such as application/json;
   * charset=utf-8 is reported unsupported.
   */
  public static final MediaType[] SUPPORTED_CONTENT_TYPES = {
    MediaType.MULTIPART_FORM_DATA_TYPE,
    new MediaType("multipart", "related"),
    MediaType.APPLICATION_FORM_URLENCODED_TYPE,
    MediaType.APPLICATION_JSON_TYPE,
    MediaType.APPLICATION_XML_TYPE,
    MediaType.TEXT_XML_TYPE,
    MediaType.TEXT_PLAIN_TYPE,
    MediaType.TEXT_HTML_TYPE
  };
  
  /**
   * Convenience overload for a mutable definition: wraps it in ImmutableWebHookDefinition and runs
   * the same checks.
   */
  public static WebHookValidationResult validate(WebHookDefinition webHook) {
    return validate(new ImmutableWebHookDefinition(webHook));
  }
  
  /**
   * Fields must be validated and all parameter lists set before counting, because the counting
   * loops iterate the lists directly. A fatal result is also invalid, so it counts too. Example:
   * two bad fields and one bad header give Not valid. 2 field errors. 1 parameter error.
   */
  public static WebHookValidationResult validate(ImmutableWebHookDefinition webHook) {
    WebHookValidationResult result = new WebHookValidationResult();
    
    //populate validation results
    validateFields(webHook, result);
    validateParameters(webHook, result);
    
    //count fields in error
    int fieldErrorCount = 0;
    for(WebHookFieldValidationResult vr : result.getFieldValidations()) {
      if(vr.isInvalid()) {
        fieldErrorCount++;
      }
    }
    int paramErrorCount = 0;
    // Merges the four parameter lists so one loop counts body parameters, headers, response
    // parameters and response headers together.
    List<WebHookParamValidationResult> allParamVRs = new ArrayList<WebHookParamValidationResult>();
    allParamVRs.addAll(result.getParamValidations());
    allParamVRs.addAll(result.getHeaderValidations());
    allParamVRs.addAll(result.getResponseParamValidations());
    allParamVRs.addAll(result.getResponseHeaderValidations());
    for(WebHookParamValidationResult vr : allParamVRs) {
      if(vr.isInvalid()) {
        paramErrorCount++;
      }
    }
    
    //if all is ok, mark as valid
    result.setValid( (fieldErrorCount+paramErrorCount) == 0 );
    
    //set validation message
    if(result.isValid()) {
      result.setMessage("Valid");
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("Not valid.");
      if(fieldErrorCount > 0) {
        sb.append(" " + fieldErrorCount + " field error" + (fieldErrorCount>1 ? "s" : "") + ".");
      }
      if(paramErrorCount > 0) {
        sb.append(" " + paramErrorCount + " parameter error" + (paramErrorCount>1 ? "s" : "") + ".");
      }
      result.setMessage(sb.toString());
    }
    
    return result;
  }
  
  /**
   * Builds a fresh list and sets it on the result, so each call replaces earlier field results;
   * each check adds at most one entry.
   */
  private static void validateFields(ImmutableWebHookDefinition webHook, WebHookValidationResult result) {
    List<WebHookFieldValidationResult> fieldValidations = new ArrayList<WebHookFieldValidationResult>();
    
    validateName(fieldValidations, webHook.getName());
    validateUrl(fieldValidations, webHook.getUrl());
    validateHttpMethod(fieldValidations, webHook.getHttpMethod());
    validateContentType(fieldValidations, webHook.getContentType());
    validateAuth(fieldValidations, webHook.getHttpAuthUser(), webHook.getHttpAuthPw());
    
    result.setFieldValidations(fieldValidations);
  }

  /**
   * Only body parameters get content-type checks; headers and response lists are checked just for
   * substitution syntax. Every list set here is non-null, even when the definition has no such
   * parameters.
   */
  private static void validateParameters(ImmutableWebHookDefinition webHook, WebHookValidationResult result) {
    result.setParamValidations(validateParamsAgainstContentType(webHook));
    result.setHeaderValidations(validateParams(webHook.getHeaders()));
    result.setResponseParamValidations(validateParams(webHook.getResponseParams()));
    result.setResponseHeaderValidations(validateParams(webHook.getResponseHeaders()));
  }
  
  /**
   * Checks run in the order empty, length, characters, so only the first failure is reported, and
   * every failure here is fatal. The pattern allows letters, digits, underscore, hyphen,
   * parentheses and any whitespace, e.g. Deploy hook (v2) passes but deploy.hook fails.
   */
  private static void validateName(List<WebHookFieldValidationResult> fieldValidations, String name) {
    if(StringUtilities.isEmpty(name)) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.NAME, "must be specified"));
      
    } else if(name.length() > NAME_LENGTH_MAX) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.NAME, "Cannot be longer than " + NAME_LENGTH_MAX));
      
    } else if(!name.matches("^[a-zA-Z0-9_\\-\\(\\)\\s]+$")) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.NAME, "invalid characters in name, supported characters include a-z, A-Z, 0-9, _, -, (, ) and spaces"));
    }
  }
  
  /**
   * Missing or too-long URLs are fatal. A URL that java.net.URL cannot parse, such as one without
   * a known protocol, is only invalid, so it fails validate without triggering throwIfFatal.
   */
  private static void validateUrl(List<WebHookFieldValidationResult> fieldValidations, String url) {
    if(StringUtilities.isEmpty(url)) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.URL, "must be specified"));
      
    } else if(url.length() > URL_LENGTH_MAX) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.URL, "Cannot be longer than " + URL_LENGTH_MAX));
      
    } else {
      try {
        new URL(url);
      } catch (MalformedURLException e) {
        fieldValidations.add(WebHookFieldValidationResult.invalid(WebHookFieldValidationResult.FieldName.URL, "Invalid url"));
      }
    }
  }
  
  /**
   * A non-null method is checked by the length of its enum constant name, so POST counts as 4
   * characters.
   */
  private static void validateHttpMethod(List<WebHookFieldValidationResult> fieldValidations, ImmutableWebHook.WebHookMethod method) {
    if(method == null) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.HTTP_METHOD, "must be specified"));
      
    } else if(method.name().length() > URL_HTTP_METHOD_MAX) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.HTTP_METHOD, "Cannot be longer than " + URL_HTTP_METHOD_MAX));
      
    }
  }
  
  /**
   * Empty or too-long values are fatal. An unparsable value, where MediaType.valueOf throws
   * IllegalArgumentException, and a parsed type outside SUPPORTED_CONTENT_TYPES are only invalid,
   * and both give the same Unsupported Content-Type message.
   */
  private static void validateContentType(List<WebHookFieldValidationResult> fieldValidations, String type) {
    if(StringUtilities.isEmpty(type)) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.HTTP_CONTENT_TYPE, "must be specified"));
      
    } else if(type.length() > URL_HTTP_CONTENT_TYPE_MAX) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.HTTP_CONTENT_TYPE, "Cannot be longer than " + URL_HTTP_CONTENT_TYPE_MAX));
      
    } else {
      try {
        MediaType contentMediaType = MediaType.valueOf(type);
        
        boolean validContentType = false;
        for(MediaType ct : SUPPORTED_CONTENT_TYPES) {
          if(contentMediaType.equals(ct)) {
            validContentType = true;
            break;
          }
        }
        if(!validContentType) {
          fieldValidations.add(WebHookFieldValidationResult.invalid(WebHookFieldValidationResult.FieldName.HTTP_CONTENT_TYPE, "Unsupported Content-Type"));
        }
        
      } catch (IllegalArgumentException e) {
        fieldValidations.add(WebHookFieldValidationResult.invalid(WebHookFieldValidationResult.FieldName.HTTP_CONTENT_TYPE, "Unsupported Content-Type"));
      }
    }
  }
  
  /**
   * Credentials are optional, so null passes. Because of the else-if, a too-long user hides a
   * too-long password, giving at most one auth entry.
   */
  private static void validateAuth(List<WebHookFieldValidationResult> fieldValidations, String user, String pw) {
    if(user != null && user.length() > URL_HTTP_AUTH_USER_MAX) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.HTTP_AUTH_USER, 
                                               "Cannot be longer than " + URL_HTTP_AUTH_USER_MAX));
      
    } else if(pw != null && pw.length() > URL_HTTP_AUTH_PW_MAX) {
      fieldValidations.add(WebHookFieldValidationResult.fatal(WebHookFieldValidationResult.FieldName.HTTTP_AUTH_PW, 
                                           "Cannot be longer than " + URL_HTTP_AUTH_PW_MAX));
    
    }
  }
  
  /**
   * A null list yields an empty list. Each value goes through the same << >> substitution
   * validator used for body parameters, and any WebHookParameterException becomes a non-fatal
   * entry named after the parameter, carrying the exception message.
   */
  private static List<WebHookParamValidationResult> validateParams(List<ImmutableWebHookParam> params) {
    List<WebHookParamValidationResult> result = new ArrayList<WebHookParamValidationResult>();
    
    if(params != null) {
      FieldSubstitutingValueProcessor pr = new FieldSubstitutingValueProcessor(new PrioritisedFieldLookup(), "<<", ">>");
      for(ImmutableWebHookParam p : params) {
        try {
          pr.validate(p.getValue());
        } catch (WebHookParameterException e) {
          result.add(WebHookParamValidationResult.invalid(p.getName(), e.getMessage()));
        }
      }
    }
    
    return result;
  }
  
  /**
   * For JSON and XML bodies the request carries exactly one value: every parameter after the first
   * is flagged, and the first must be value-only before its value is parsed. The type match is an
   * exact, case-insensitive string comparison. Afterwards every parameter, for any content type,
   * gets the substitution check, so one parameter can collect two entries.
   */
  private static List<WebHookParamValidationResult> validateParamsAgainstContentType(ImmutableWebHookDefinition whd) {
    List<WebHookParamValidationResult> result = new ArrayList<WebHookParamValidationResult>();
    
    List<ImmutableWebHookParam> params = whd.getParams();
    
    if(params != null) {
      
      if(MediaType.APPLICATION_JSON_TYPE.toString().equalsIgnoreCase(whd.getContentType()) ||
         MediaType.APPLICATION_XML_TYPE.toString().equalsIgnoreCase(whd.getContentType()) ||
         MediaType.TEXT_XML_TYPE.toString().equalsIgnoreCase(whd.getContentType())) {
        
        //valid: only single param allowed
        //valid: parameter must be value-only
        
        if(params.size() > 1) {
          // Starts at index 1 so the first parameter is kept; with three parameters under
          // application/json, the second and third each get an Only one parameter entry.
          for(int i=1; i<params.size(); i++) {
            ImmutableWebHookParam p = params.get(i);
            result.add(WebHookParamValidationResult.invalid(p.getName(), "Only one parameter allowed for content type " + whd.getContentType()));
          }
        }
        
        if(params.size() > 0) {
          if(!params.get(0).isValueOnly()) {
            result.add(WebHookParamValidationResult.invalid(params.get(0).getName(), "Parameter must be a value-only parameter for content type " + whd.getContentType()));
          } else {
            validateParamsAgainstContentType(result, params.get(0), whd.getContentType());
          }
        }
        
      }
      
      
      FieldSubstitutingValueProcessor pr = new FieldSubstitutingValueProcessor(new PrioritisedFieldLookup(), "<<", ">>");
      for(ImmutableWebHookParam p : params) {
        try {
          pr.validate(p.getValue());
        } catch (WebHookParameterException e) {
          result.add(WebHookParamValidationResult.invalid(p.getName(), e.getMessage()));
        }
      }
    }
    
    return result;
  }
  
  /**
   * Parses the value as a JSON or XML document through DataProviderBuilder only to see whether it
   * is well formed. The built data is discarded, and any parse exception message becomes a
   * non-fatal entry. An empty value is skipped, and other content types are not parsed.
   */
  private static void validateParamsAgainstContentType(List<WebHookParamValidationResult> addFailTo, ImmutableWebHookParam p, String contentType) {
    if(StringUtilities.isEmpty(p.getValue())) {
      return;
    }
    
    if(MediaType.APPLICATION_JSON_TYPE.toString().equalsIgnoreCase(contentType)) {
      try {
        new DataProviderBuilder().addJSONString(p.getValue());
      } catch (JSONException e) {
        addFailTo.add(WebHookParamValidationResult.invalid(p.getName(), e.getMessage()));
      }
    } else if("application/xml".toString().equalsIgnoreCase(contentType) || MediaType.TEXT_XML_TYPE.toString().equalsIgnoreCase(contentType)) {
      try {
        new DataProviderBuilder().addXMLString(p.getValue());
      } catch (ParserConfigurationException e) {
        addFailTo.add(WebHookParamValidationResult.invalid(p.getName(), e.getMessage()));
      } catch (SAXException e) {
        addFailTo.add(WebHookParamValidationResult.invalid(p.getName(), e.getMessage()));
      } catch (IOException e) {
        addFailTo.add(WebHookParamValidationResult.invalid(p.getName(), e.getMessage()));
      }
    }
  }
  
}
