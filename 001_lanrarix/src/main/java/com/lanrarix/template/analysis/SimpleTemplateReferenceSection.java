/*
 * Points at another section by name, or at a template lookup when the lookup flag is set. The name
 * and both flags take part in equality, and the section always reports itself populable.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

public class SimpleTemplateReferenceSection extends SimpleTemplateSection {

  private String sectionName;
  private boolean isTemplateLookup;
  /**
   * Not set by either constructor; it stays false until setInList is called.
   */
  private boolean isInList;

  public SimpleTemplateReferenceSection(String name, boolean isLookup) {
    this.sectionName = name;
    this.isTemplateLookup = isLookup;
  }

  public String getName() {
    return this.sectionName;
  }

  public boolean isTemplateLookup() {
    return this.isTemplateLookup;
  }

  @Override
  public boolean equals(Object other, boolean ignorePosition) {
    if (!(other instanceof SimpleTemplateReferenceSection)) {
      return false;
    }

    SimpleTemplateReferenceSection otherSTRS = (SimpleTemplateReferenceSection) other;

    // Any one of name, lookup flag or in-list flag differing makes the sections unequal, even when
    // their positions and children match.
    if (!Equivalence.equivalentObjects(this.sectionName, otherSTRS.sectionName)
        || (this.isTemplateLookup != otherSTRS.isTemplateLookup)
        || (this.isInList != otherSTRS.isInList)) {
      return false;
    }

    return super.equals(other, ignorePosition);
  }

  @Override
  public boolean isPopulable() {
    return true;
  }

  public boolean isInList() {
    return isInList;
  }

  public void setInList(boolean isInList) {
    this.isInList = isInList;
  }

}
