package com.lanrarix.template;

/**
 * An TemplateStoreException is thrown when a problem occurs with
 * either reading or writing to the underlying Lanrarix template store.
 *
 *
 */
public class TemplateStoreException extends java.lang.Exception {

  /**
   * Final, and true only through the three-argument constructor. All other constructors set false.
   */
  private final boolean analysisCorruptError;

  /**
   * Creates a new <code>TemplateStoreException</code> instance without detail
   * message.
   */
  public TemplateStoreException() {
    this.analysisCorruptError = false;
  }

  /**
   * Constructs a <code>TemplateStoreException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   */
  public TemplateStoreException(String message) {
    super(message);
    this.analysisCorruptError = false;
  }

  /**
   * Constructs a <code>TemplateStoreException</code> with the specified cause
   * only.
   *
   * @param cause the cause
   */
  public TemplateStoreException(Throwable cause) {
    super(cause);
    this.analysisCorruptError = false;
  }

  /**
   * Constructs a <code>TemplateStoreException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   * @param cause
   */
  public TemplateStoreException(String message, Throwable cause) {
    super(message, cause);
    this.analysisCorruptError = false;
  }

  /**
   * Constructs a <code>TemplateStoreException</code> with the specified detail
   * message.
   *
   * @param message the detail message.
   * @param cause
   * @param analysisCorruptError is error caused by failure to read the
   * analysis file.
   */
  public TemplateStoreException(String message, Throwable cause, boolean analysisCorruptError) {
    // Lets callers tell an unreadable analysis file apart from other store failures.
    super(message, cause);
    this.analysisCorruptError = analysisCorruptError;
  }

  /**
   * Gets the value that indicates whether this exception is caused by
   * failure to read the analysis file for a template.
   * Other constructors default to false.
   * @return <code>true</code> if the cause of this error is the analysis
   * file; otherwise <code>false</code>.
   */
  public boolean isAnalysisCorruptError() {
    return analysisCorruptError;
  }
}
