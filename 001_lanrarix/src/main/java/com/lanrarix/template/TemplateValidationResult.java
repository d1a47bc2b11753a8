/*
 * Holds an array of error entries, where a null array stands for none.
 */
package com.lanrarix.template;

import com.lanrarix.template.analysis.MessageAndSuggestions;

public class TemplateValidationResult {

  private MessageAndSuggestions[] errors;

  public TemplateValidationResult(MessageAndSuggestions[] errors) {
    this.errors = errors;
  }

  public boolean hasErrors() {
    // An empty, non-null array still makes this return true.
    return this.errors != null;
  }

  public MessageAndSuggestions[] getErrors() {
    return errors;
  }
}
