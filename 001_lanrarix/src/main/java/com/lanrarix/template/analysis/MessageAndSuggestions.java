package com.lanrarix.template.analysis;

import java.util.Arrays;

/**
 * A message describing a reported error, together with suggestions
 */
public class MessageAndSuggestions {
  private final String message;
  private final String[] suggestions;
  
  /**
   * Construct a MessageAndSuggestions for the
   * message and suggestions
   */
  public MessageAndSuggestions(String message, String[] suggestions) {
    // The suggestions array is kept by reference, so a caller changing it changes this message
    // too.
    this.message = message;
    this.suggestions = suggestions;
  }
  
  /**
   * Descriptive message of the error
   */
  public String getMessage() {
    return message;
  }
  
  /**
   * Suggestions relating to the error
   */
  public String[] getSuggestions() {
    return suggestions;
  }

  // @see java.lang.Object#toString()
  public String toString() {
    // A null suggestions array prints as "null"; any other array prints as a list of its elements.
    return "MessageAndSuggestions [message=" + message + ", suggestions="
        + (suggestions != null ? Arrays.asList(suggestions) : null) + "]";
  }

  
}
