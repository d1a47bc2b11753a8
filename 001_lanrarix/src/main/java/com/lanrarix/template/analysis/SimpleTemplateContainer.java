package com.lanrarix.template.analysis;

/**
 * Container of nested sections.
 */
public class SimpleTemplateContainer extends SimpleTemplateSection {
  
  /**
   * Construct an empty section container
   */
  public SimpleTemplateContainer() {
    // Marks the section as a container so recursive walks such as hasFields descend into it.
    this.container = true;
  }
  
  /**
   * Shallow clone the section container
   * @param other the container to copy from
   */
  protected void shallowCopyFrom(SimpleTemplateContainer other) {
    super.shallowCopyFrom(other);
  }
  
  /**
   * Iterate across sub-sections and return true if any is populable.
   */
  public boolean isPopulable() {
    // A null or empty sub-section array gives false. Each child decides for itself, so nested
    // containers recurse through their own isPopulable.
    boolean isPopulable = false;
    if (subSections != null) {
      for (int i = 0; i < subSections.length; i++) {
        if (subSections[i].isPopulable()) {
          isPopulable = true;
          break;
        }
      }
    }
    return isPopulable;      
  }
 
  /**
   * Allow control over position-based equality
   */
  public boolean equals(Object other, boolean ignorePosition) {
    return super.equals(other, ignorePosition);
  }

  /**
   * Returns true if there are any fields directly in this
   * container, or if any sub-containers have fields.
   */
  public boolean hasFields() {
    return hasFields(getSubSections());
  }
  
  /**
   * Depth-first search that stops at the first TemplateField. It only descends into sections that
   * report isContainer, so fields nested in non-containers are not found.
   */
  private static boolean hasFields(TemplateSection[] sections) {
    if (sections != null) {
      for (int i = 0; i < sections.length; i++) {
        if (sections[i] instanceof TemplateField) {
          return true;
        }
        if (sections[i].isContainer())
          if (hasFields(sections[i].getSubSections()))
            return true;
      }
    }
    return false;
  }
  
}
