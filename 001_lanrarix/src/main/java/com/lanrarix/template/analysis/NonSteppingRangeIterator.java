/*
 * Adapts a plain RangeIterator to the SteppableRangeIterator interface by forwarding iteration
 * calls unchanged and reporting fixed values for the stepping queries: never stepping, never
 * stepping down, and a step size of 1.
 */
package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

public class NonSteppingRangeIterator implements SteppableRangeIterator {

  private final RangeIterator delegate;
  
  public NonSteppingRangeIterator(RangeIterator delegate) {
    this.delegate = delegate;
  }
  
  public boolean hasNext() {
    return delegate.hasNext();
  }

  public int next() throws NoSuchElementException {
    return delegate.next();
  }

  public int rangeIndex() throws NoSuchElementException {
    return delegate.rangeIndex();
  }

  public int dataIndex() throws NoSuchElementException {
    return delegate.dataIndex();
  }

  public int size() {
    return delegate.size();
  }

  public boolean isStepping() {
    return false;
  }

  public boolean isStepDown() {
    return false;
  }

  public int stepSize() {
    return 1;
  }
  
  /**
   * Each range position is its own row in a single column, so a delegate of size 5 gives rows 0 to
   * 4, all in column 0.
   */
  public int rowIdx() {
    return delegate.rangeIndex();
  }
  
  public int rowCount() {
    return delegate.size();
  }

  public int columnIdx() {
    return 0;
  }

}
