/*
 * Base node of the template section tree. Each node records its start and end offsets, the end of
 * its preamble and the start of its postamble, and flags for repeatable, conditional, container,
 * skipped and artificial sections. It also holds a depth, parsed field details, a parent link and
 * an array of children. Children are either appended or inserted by start offset, and a positioned
 * insert can move overlapped siblings under a new container. Equality compares flags, depth and
 * the child trees recursively, with offsets optional, and the debug string walks the same tree
 * with indentation per level.
 */
package com.lanrarix.template.analysis;

import java.util.ArrayList;
import java.util.List;

public class SimpleTemplateSection implements TemplateSection {

  protected long endIndex;
  protected long startIndex;
  /**
   * Null rather than an empty array when there are no children; addSection starts from null, and
   * removeSection resets to null when the last child goes.
   */
  protected TemplateSection[] subSections;
  protected boolean repeatable;
  protected boolean conditional;
  protected boolean container;
  /**
   * Set on the child by addSection and addSectionPositioned; removeSection leaves it untouched.
   */
  protected SimpleTemplateSection parentSection;
  protected long preAmbleEndIdx;
  protected long postAmbleStartIdx;
  protected boolean skipPreAndPostAmble;
  protected boolean skipSection;
  protected boolean artificial; // Means this section was not explicity declared in the
                                // template but implied by contextual players such as table row
                                // or list.
  protected transient int depth;
  protected ParsedField parsedFieldDetails;

  protected SimpleTemplateSection() {
  }

  /**
   * Copies references only, so source and copy start with the same sub-section array. A later
   * addSection on either one builds a new array for that object alone, but changes made inside a
   * shared child are seen by both.
   */
  protected void shallowCopyFrom(SimpleTemplateSection other) {
    this.endIndex = other.endIndex;
    this.startIndex = other.startIndex;
    this.subSections = other.subSections;
    this.repeatable = other.repeatable;
    this.conditional = other.conditional;
    this.container = other.container;
    this.parentSection = other.parentSection;
    this.preAmbleEndIdx = other.preAmbleEndIdx;
    this.postAmbleStartIdx = other.postAmbleStartIdx;
    this.skipPreAndPostAmble = other.skipPreAndPostAmble;
    this.skipSection = other.skipSection;
    this.depth = other.depth;
    this.parsedFieldDetails = other.parsedFieldDetails;
    this.artificial = other.artificial;
  }

  @Override
  public long getLength() {
    // endIndex is inclusive: start 10 and end 14 give a length of 5.
    return endIndex - startIndex + 1;
  }

  @Override
  public boolean isConditional() {
    return this.conditional;
  }

  public void setConditional(boolean conditional) {
    this.conditional = conditional;
  }

  @Override
  public long getEndIndex() {
    return this.endIndex;
  }

  public void setEndIndex(long endIndex) {
    this.endIndex = endIndex;
  }

  @Override
  public boolean isPopulable() {
    return false; // virtual - needs to be overridden if true
  }

  @Override
  public boolean isRepeatable() {
    return this.repeatable;
  }

  public void setRepeatable(boolean repeatable) {
    this.repeatable = repeatable;
  }

  @Override
  public long getStartIndex() {
    return this.startIndex;
  }

  public void setStartIndex(long startIndex) {
    this.startIndex = startIndex;
  }

  @Override
  public TemplateSection[] getSubSections() {
    return this.subSections;
  }

  public void setSubSections(TemplateSection[] subSections) {
    this.subSections = subSections;
  }

  public int getDepth() {
    return this.depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  @Override
  public boolean isContainer() {
    return this.container;
  }

  @Override
  public boolean isArtificial() {
    return this.artificial;
  }

  public void setArtificial(boolean artificial) {
    this.artificial = artificial;
  }

  /**
   * Appends at the end by copying into an array one slot longer; no ordering by offset happens
   * here.
   */
  public void addSection(SimpleTemplateSection section) {
    if (this.subSections == null) {
      this.subSections = new TemplateSection[] { section };
    }
    else {
      TemplateSection[] newSubSections = new TemplateSection[this.subSections.length + 1];
      System.arraycopy(this.subSections, 0, newSubSections, 0, this.subSections.length);
      newSubSections[newSubSections.length - 1] = section;
      this.subSections = newSubSections;
    }
    // The child is not removed from any earlier parent's array; only its parent reference moves to
    // this section.
    section.setParentSection(this);
  }

  /**
   * Always passes ownOverlappedChildren as false; with positioned false the section is simply
   * appended.
   */
  public void addSection(SimpleTemplateSection newSection, boolean positioned) {
    addSectionPositioned(newSection, false, positioned);
  }

  public void addSectionPositioned(SimpleTemplateSection newSection) {
    addSectionPositioned(newSection, false, true);
  }

  /**
   * Rebuilds the child list in start-offset order. Children that start before the new section keep
   * their place. Before the first child that starts later, the new section is inserted, unless
   * ownOverlappedChildren is set, the new section is a container and its end lies past that
   * child's start; in that case the child moves inside the new section instead.
   */
  public void addSectionPositioned(SimpleTemplateSection newSection,
                                   boolean ownOverlappedChildren,
                                   boolean positioned) {

    // With no children yet, the new section becomes the only child, whatever the flags say.
    if (this.subSections == null) {
      this.subSections = new TemplateSection[] { newSection };
    }
    else {

      if (!positioned) {
        addSection(newSection);
        return;
      }

      long newSectionStartIdx = newSection.getStartIndex();
      long newSectionEndIdx = newSection.getEndIndex();
      List newSubSections = new ArrayList();
      boolean newSectionAdded = false;

      // Ownership tests compare against the new section's end, so an end of zero or less is
      // refused.
      if (ownOverlappedChildren && newSectionEndIdx <= 0) {
        throw new RuntimeException("Need the end idx");
      }

      for (int i = 0; i < this.subSections.length; i++) {
        TemplateSection curSection = this.subSections[i];
        // Example with children starting at 0, 20 and 40 and a new container spanning 15..30 with
        // ownership: 0 is kept, 20 moves inside the new section, and since 30 is not past 40 the
        // new section is placed before 40, giving [0, new(20), 40].
        if (newSectionStartIdx < curSection.getStartIndex()) {
          // we need to add the new section before the current section
          // the ownOverlappedChildren check allows a newSection containing curSection

          if (ownOverlappedChildren
              && newSection.isContainer()
              && (newSectionEndIdx > curSection.getStartIndex())) {
            // The new section is not put in the list here; it goes in before the next kept child
            // or after the loop.
            newSection.addSection((SimpleTemplateSection) curSection, positioned);
          }
          else {
            if (!newSectionAdded) {
              newSubSections.add(newSection);
              newSectionAdded = true;
            }
            newSubSections.add(curSection);
          }
        }
        else if (newSectionStartIdx == curSection.getStartIndex()) {
          // the ownOverlappedChildren check allows a newSection containing curSection
          if (ownOverlappedChildren
              && newSection.isContainer()
              && (newSectionEndIdx > curSection.getStartIndex())) {
            // On an equal start the existing child moves inside the new container, and the new
            // section takes its slot once.
            newSection.addSection((SimpleTemplateSection) curSection, positioned);
            if (!newSectionAdded) {
              newSubSections.add(newSection);
              newSectionAdded = true;
            }
          }
          else {

            if (newSectionEndIdx == curSection.getEndIndex() &&
                newSection instanceof SimpleTemplateSkipSection &&
                curSection instanceof SimpleTemplateSection) {
              // a skipped section should never equal an currently existing section
              // otherwise the found section would be removed.
              return;
            }

            // TODO can we ever get here?
            // if so, we can't remove the skipped section...
            if (curSection.getEndIndex() < newSectionEndIdx) {
              // the new section extends beyond the current section - hmm
              // we could just add the new section at this point
              newSubSections.add(curSection);
              // The new section ends after the existing child with the same start, so it is placed
              // after that child.
              if (!newSectionAdded) {
                newSubSections.add(newSection);
                newSectionAdded = true;
              }
            }
            else {

              // The new section ends at or before the existing child, so it goes first.
              if (!newSectionAdded) {
                newSubSections.add(newSection);
                newSectionAdded = true;
              }
              newSubSections.add(curSection);
            }
          }
        }
        else {
          // Children starting before the new section keep their relative order.
          newSubSections.add(curSection);
        }
      }

      // Reached when the new section starts after every child, or when every later child moved
      // inside it; it is then appended at the end.
      if (!newSectionAdded) {
        newSubSections.add(newSection);
        newSectionAdded = true;
      }
      this.subSections = new TemplateSection[newSubSections.size()];
      newSubSections.toArray(this.subSections);
    }
    // Runs after the first-child path and after the rebuilt list, but not after the early returns
    // above.
    for (int i = 0; i < this.subSections.length; i++) {
      if (this.subSections[i] == null) {
        throw new IllegalStateException(
            "Sanity check failed during positioned section add");
      }
    }
    // Not reached on the early return for a duplicate skip section, so that section's parent stays
    // as it was.
    newSection.setParentSection(this);
  }

  /**
   * Matches by identity, not equals, and scans from the end, so the last occurrence of an object
   * listed twice is the one removed. An absent section leaves the array unchanged.
   */
  public void removeSection(SimpleTemplateSection section) {
    if (this.subSections != null) {
      int foundIdx = -1;
      for (int i = this.subSections.length - 1; i >= 0; i--) {
        if (this.subSections[i] == section) {
          foundIdx = i;
          break;
        }
      }
      if (foundIdx != -1) {
        if (this.subSections.length == 1) {
          this.subSections = null;
          return;
        }
        TemplateSection[] newSubSections = new TemplateSection[this.subSections.length - 1];
        int newIdx = 0;
        for (int i = 0; i < this.subSections.length; i++) {
          if (i != foundIdx) {
            newSubSections[newIdx++] = this.subSections[i];
          }
        }
        this.subSections = newSubSections;
      }
    }
  }

  public SimpleTemplateSection getParentSection() {
    return this.parentSection;
  }

  public void setParentSection(SimpleTemplateSection parentSection) {
    this.parentSection = parentSection;
  }

  @Override
  public long getPostAmbleStartIdx() {
    return this.postAmbleStartIdx;
  }

  public void setPostAmbleStartIdx(long postambleStartIdx) {
    this.postAmbleStartIdx = postambleStartIdx;
  }

  @Override
  public long getPreAmbleEndIdx() {
    return this.preAmbleEndIdx;
  }

  public void setPreAmbleEndIdx(long preambleEndIdx) {
    this.preAmbleEndIdx = preambleEndIdx;
  }

  @Override
  public boolean skipPreAndPostAmble() {
    return this.skipPreAndPostAmble;
  }

  public void setSkipPreAndPostAmble(boolean skipPreAndPostAmble) {
    this.skipPreAndPostAmble = skipPreAndPostAmble;
  }

  @Override
  public boolean isSkipSection() {
    return this.skipSection;
  }

  public void setSkipSection(boolean skipSection) {
    this.skipSection = skipSection;
  }

  @Override
  public ParsedField getParsedFieldDetails() {
    return this.parsedFieldDetails;
  }

  public void setParsedFieldDetails(ParsedField parsedFieldDetails) {
    this.parsedFieldDetails = parsedFieldDetails;
  }

  /**
   * Strict on both sides: a section spanning 10..50 encapsulates 11..49 but not 10..49 or 11..50.
   */
  public boolean encapsulates(TemplateSection other) {
    return ((this.startIndex < other.getStartIndex()) && (this.endIndex > other.getEndIndex()));
  }

  @Override
  public boolean equals(Object other) {
    return equals(other, false);
  }

  @Override
  public int hashCode() {
    // Sums the offsets and weighted flags as a long, then truncates to int. Children count only by
    // number, which agrees with equals because equal sections always have the same number of
    // children.
    return (int) (this.startIndex + this.endIndex +
                  this.preAmbleEndIdx + this.postAmbleStartIdx +
                  (10001 * (this.repeatable ? 1 : 0)) +
                  (11003 * (this.conditional ? 1 : 0)) +
                  (12005 * (this.container ? 1 : 0)) +
                  (13005 * (this.skipPreAndPostAmble ? 1 : 0)) +
                  (14007 * (this.skipSection ? 1 : 0)) +
                  this.depth +
                  (16007 * (this.artificial ? 1 : 0)) +
                  (15009 * ((this.subSections == null) ? 0
                      : this.subSections.length)));
  }

  /**
   * Requires exactly the same runtime class, so a subclass instance never equals an instance of
   * its parent type.
   */
  @Override
  public boolean equals(Object other, boolean ignorePosition) {

    if (this == other) {
      return true;
    }

    if (other == null || !this.getClass().equals(other.getClass())) {
      return false;
    }

    SimpleTemplateSection otherSection = (SimpleTemplateSection) other;

    boolean equal = true;
    // With ignorePosition the four offsets are skipped, but depth must still match.
    if (!ignorePosition) {
      equal = this.startIndex == otherSection.startIndex
              && this.endIndex == otherSection.endIndex
              && this.preAmbleEndIdx == otherSection.preAmbleEndIdx
              && this.postAmbleStartIdx == otherSection.postAmbleStartIdx;
    }

    // Parent and parsed field details are not compared, so equal trees can hang under different
    // parents.
    equal &= this.repeatable == otherSection.repeatable
             && this.conditional == otherSection.conditional
             && this.container == otherSection.container
             && this.skipPreAndPostAmble == otherSection.skipPreAndPostAmble
             && this.skipSection == otherSection.skipSection
             && this.depth == otherSection.depth
             && this.artificial == otherSection.artificial
             && subSectionsEqual(otherSection, ignorePosition);

    return equal;

  }

  /**
   * Null and an empty array are treated as different. Children are compared pairwise in order, so
   * the same children in another order are unequal.
   */
  protected boolean subSectionsEqual(SimpleTemplateSection other, boolean ignorePosition) {
    if (this.subSections == null && other.subSections == null) {
      return true;
    }

    if (this.subSections == null || other.subSections == null) {
      return false;
    }

    if (this.subSections.length != other.subSections.length) {
      return false;
    }

    for (int i = 0; i < this.subSections.length; i++) {
      if (!this.subSections[i].equals(other.subSections[i], ignorePosition)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Indents two spaces per level. Each node starts a new line with its class name and offsets, and
   * its children follow at level + 1. A child of another TemplateSection type is written with
   * toString and no indent, and a null child prints "null" at this node's indent.
   */
  public String toDebugString(int level) {
    StringBuffer offsetBuffer = new StringBuffer();
    for (int i = 0; i < level; i++) {
      offsetBuffer.append("  ");
    }
    String offset = offsetBuffer.toString();
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n");
    buffer.append(offset);
    buffer.append("(");
    buffer.append(this.getClass().getName());
    buffer.append(") startIdx=" + this.startIndex + ", endIdx=" + this.endIndex);

    if (this.subSections != null) {
      for (int i = 0; i < this.subSections.length; i++) {
        if (this.subSections[i] != null) {
          if (this.subSections[i] instanceof SimpleTemplateSection) {
            buffer.append(((SimpleTemplateSection) this.subSections[i])
                                                                       .toDebugString(level + 1));
          }
          else {
            buffer.append(this.subSections[i].toString());
          }
        }
        else {
          buffer.append("\n");
          buffer.append(offset);
          buffer.append("null");
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Writes one label and value on a new line after the given indent.
   */
  protected static void appendToBuffer(StringBuffer buffer, String offset, String label, long value) {
    buffer.append("\n");
    buffer.append(offset);
    buffer.append(label);
    buffer.append(value);
  }

  protected static void appendToBuffer(StringBuffer buffer,
                                       String offset, String label, boolean value) {
    buffer.append("\n");
    buffer.append(offset);
    buffer.append(label);
    buffer.append(value);
  }
}
