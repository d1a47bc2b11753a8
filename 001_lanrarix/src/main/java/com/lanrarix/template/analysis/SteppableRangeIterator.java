package com.lanrarix.template.analysis;

/**
 * A range iterator that may step across rows and columns.
 */
public interface SteppableRangeIterator extends RangeIterator {

  boolean isStepping();

  boolean isStepDown();

  int stepSize();

  int rowIdx();

  int rowCount();

  int columnIdx();
}
