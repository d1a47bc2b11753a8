/*
 * A repeatable section under the fixed name "list" that keeps its pre- and postamble and adds a
 * single-iteration flag. That flag counts in both equality and hash code, and the item is
 * populable only through its children.
 */
package com.lanrarix.template.analysis;

public class SimpleTemplateListItem extends SimpleTemplateRepeatableSection implements TemplateListItem {

  public SimpleTemplateListItem() {
    sectionName = "list";
    skipPreAndPostAmble = false;
  }

  private boolean singleIteration;

  public boolean isSingleIteration() {
    return this.singleIteration;
  }

  public void setSingleIteration(boolean singleIteration) {
    this.singleIteration = singleIteration;
  }

  @Override
  public boolean equals(Object other, boolean ignorePosition) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SimpleTemplateListItem)) {
      return false;
    }
    SimpleTemplateListItem otherItem = (SimpleTemplateListItem) other;
    return (this.singleIteration == otherItem.singleIteration)
        && super.equals(other, ignorePosition);
  }

  @Override
  public int hashCode() {
    // Adds a different constant for each flag value on top of the repeatable section's hash, so
    // items that differ only in singleIteration usually hash apart.
    return super.hashCode() + (this.singleIteration ? 1010101 : 10200202);
  }

  @Override
  public boolean isPopulable() {
    // A null sub-section array gives false. The loop stops at the first populable child, so
    // children [plain text created without populable, image] return true at the second.
    boolean isPopulable = false;
    if (this.subSections != null) {
      for (int i = 0; i < this.subSections.length; i++) {
        if (this.subSections[i].isPopulable()) {
          isPopulable = true;
          break;
        }
      }
    }
    return isPopulable;
  }
}
