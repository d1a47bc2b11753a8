package com.lanrarix.template.analysis;

/**
 * Iterates over the indexes selected by a range.
 */
public interface RangeIterator {

  boolean hasNext();

  int next();

  int rangeIndex();

  int dataIndex();

  int size();
}
