/*
 * Checked exception holding only a message, with no added state.
 */
package com.lanrarix.template.analysis;

public class RangeIteratorException extends Exception {
  public RangeIteratorException(String message) { super(message); }
}
