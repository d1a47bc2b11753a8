package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

public class SimpleBookmarkedTemplateSection extends SimpleTemplateSection {
  
  /**
   * The four indices hold positions of the bookmark markers. They take part in equality only when
   * position is not ignored.
   */
  private String bookmarkName;
  private long bookmarkStartStartIdx;
  private long bookmarkStartEndIdx;
  private long bookmarkEndStartIdx;
  private long bookmarkEndEndIdx;
  
  /**
   * @return Returns the bookmarkName.
   */
  public String getBookmarkName() {
    return bookmarkName;
  }
  /**
   * @param bookmarkName The bookmarkName to set.
   */
  public void setBookmarkName(String bookmarkName) {
    this.bookmarkName = bookmarkName;
  }
  /**
   * @return Returns the bookmarkEndEndIdx.
   */
  public long getBookmarkEndEndIdx() {
    return bookmarkEndEndIdx;
  }
  /**
   * @param bookmarkEndEndIdx The bookmarkEndEndIdx to set.
   */
  public void setBookmarkEndEndIdx(long bookmarkEndEndIdx) {
    this.bookmarkEndEndIdx = bookmarkEndEndIdx;
  }
  /**
   * @return Returns the bookmarkEndStartIdx.
   */
  public long getBookmarkEndStartIdx() {
    return bookmarkEndStartIdx;
  }
  /**
   * @param bookmarkEndStartIdx The bookmarkEndStartIdx to set.
   */
  public void setBookmarkEndStartIdx(long bookmarkEndStartIdx) {
    this.bookmarkEndStartIdx = bookmarkEndStartIdx;
  }
  /**
   * @return Returns the bookmarkStartEndIdx.
   */
  public long getBookmarkStartEndIdx() {
    return bookmarkStartEndIdx;
  }
  /**
   * @param bookmarkStartEndIdx The bookmarkStartEndIdx to set.
   */
  public void setBookmarkStartEndIdx(long bookmarkStartEndIdx) {
    this.bookmarkStartEndIdx = bookmarkStartEndIdx;
  }
  /**
   * @return Returns the bookmarkStartStartIdx.
   */
  public long getBookmarkStartStartIdx() {
    return bookmarkStartStartIdx;
  }
  /**
   * @param bookmarkStartStartIdx The bookmarkStartStartIdx to set.
   */
  public void setBookmarkStartStartIdx(long bookmarkStartStartIdx) {
    this.bookmarkStartStartIdx = bookmarkStartStartIdx;
  }

  /**
   * The bookmark name is always compared, with nulls treated by Equivalence. The four marker
   * indices are compared only when ignorePosition is false. Inherited state is then checked by the
   * superclass.
   */
  public boolean equals(Object other, boolean ignorePosition) {
    if (!(other instanceof SimpleBookmarkedTemplateSection))
      return false;
    SimpleBookmarkedTemplateSection otherBM = (SimpleBookmarkedTemplateSection)other;
    if (!Equivalence.equivalentObjects(this.bookmarkName, otherBM.bookmarkName))
      return false;
    if (!ignorePosition) {
      if (   this.bookmarkStartStartIdx != otherBM.bookmarkStartStartIdx
          || this.bookmarkStartEndIdx != otherBM.bookmarkStartEndIdx
          || this.bookmarkEndStartIdx != otherBM.bookmarkEndStartIdx
          || this.bookmarkEndEndIdx != otherBM.bookmarkEndEndIdx)
        return false;
    }
    return super.equals(other, ignorePosition);  
  }
}
