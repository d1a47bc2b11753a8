package com.lanrarix.template;

/**
 * A <code>TemplateParseException</code> is an exception thrown during the
 * parsing of a template.
 *
 */
public class TemplateParseException extends java.lang.Exception {

  /**
   * suggestions is null when none were given. errorInsertionIndex defaults to 0. outsideParagraph
   * is true only through the four-argument message constructor.
   */
  private String[] suggestions;
  private long errorInsertionIndex;
  private boolean outsideParagraph;

  /**
   * Creates a new <code>TemplateParseException</code> instance without detail
   * message.
   */
  public TemplateParseException() {
  }

  /**
   * Constructs a <code>TemplateParseException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   * @param cause
   */
  public TemplateParseException(String message, Throwable cause) {
    // Suggestions are null and the insertion index is 0.
    this(message, cause, null);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   */
  public TemplateParseException(String message) {
    // The cast selects the String[] overload. An uncast null would be ambiguous with the (String,
    // Throwable) constructor.
    this(message, (String[]) null);
  }

  public TemplateParseException(String message, long errorInsertionIndex) {
    // No suggestions are given, and outsideParagraph is false.
    this(message, (String[]) null, errorInsertionIndex, false);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with the specified cause
   * only.
   *
   * @param cause the cause
   */
  public TemplateParseException(Throwable cause) {
    this(cause, null);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with with the specified
   * detail message and cause.
   *
   * @param message the detail message.
   * @param cause
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(String message, Throwable cause, String[] suggestions) {
    // Constructors that take a cause always leave outsideParagraph false.
    this(message, cause, suggestions, 0);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with with the specified
   * detail message and cause.
   *
   * @param message the detail message.
   * @param cause
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(String message, Throwable cause, String[] suggestions, long errorInsertionIndex) {
    super(message, cause);
    this.suggestions = suggestions;
    this.errorInsertionIndex = errorInsertionIndex;
  }

  /**
   * Constructs a <code>TemplateParseException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(String message, String[] suggestions) {
    this(message, suggestions, 0, false);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex) {
    this(message, suggestions, errorInsertionIndex, false);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex, boolean outsideParagraph) {
    // No cause is attached on this path.
    super(message);
    this.suggestions = suggestions;
    this.errorInsertionIndex = errorInsertionIndex;
    this.outsideParagraph = outsideParagraph;
  }

  /**
   * Constructs a <code>TemplateParseException</code> with with the specified
   * detail message and cause.
   *
   * @param cause
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(Throwable cause, String[] suggestions) {
    this(cause, suggestions, 0);
  }

  /**
   * Constructs a <code>TemplateParseException</code> with with the specified
   * detail message and cause.
   *
   * @param cause
   * @param suggestions an array of {@link String} suggestions accompanying
   * the error.
   */
  public TemplateParseException(Throwable cause, String[] suggestions, long errorInsertionIndex) {
    super(cause);
    this.suggestions = suggestions;
    this.errorInsertionIndex = errorInsertionIndex;
  }

  /**
   * Accesses the suggestions that may accompany the exception.  If there
   * are suggestions they appear here.
   *
   * @return the error suggestions.
   */
  public String[] getSuggestions() {
    // Returns the stored array itself, so changes made by a caller are visible here.
    return this.suggestions;
  }

  public long getErrorInsertionIndex() {
    return errorInsertionIndex;
  }

  /**
   * Returns a <code>String</code> containing this <code>Exception</code>s
   * details.
   *
   * @return a <code>String</code> representation of this
   * <code>Exception</code>.
   */
  @SuppressWarnings("StringBufferMayBeStringBuilder")
  public String toString() {

    // Suggestions are numbered from 1. Example: message "x" with {"a","b"} ends in "x
    // Suggestion1:a Suggestion2:b".
    StringBuffer sb = new StringBuffer(super.toString());

    if (this.suggestions != null) {
      for (int i = 0; i < this.suggestions.length; i++) {
        sb.append(" Suggestion").append(i + 1).append(":");
        sb.append(this.suggestions[i]);
      }
    }
    return sb.toString();
  }

  public boolean isOutsideParagraph() {
    return outsideParagraph;
  }
}
