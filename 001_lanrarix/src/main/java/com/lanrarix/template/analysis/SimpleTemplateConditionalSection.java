package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

/**
 * Section that describes a conditional block of a template.
 *
 */
public class SimpleTemplateConditionalSection extends SimpleTemplateContainer implements TemplateNamedSection, TemplateNameableSection {

  /**
   * May be null; null names are equal to each other in equals and share a fixed hash value.
   */
  protected String sectionName;
 
  /**
   * Construct an empty Conditional section.
   */
  public SimpleTemplateConditionalSection() {
    // Sets the inherited conditional flag. The container superclass has already set the container
    // flag.
    this.conditional = true;
  }
  
  /**
   * The copy is a new conditional section holding this section's inherited state plus its name.
   */
  public SimpleTemplateConditionalSection newShallowCopy() {
    SimpleTemplateConditionalSection newSection = new SimpleTemplateConditionalSection();
    newSection.shallowCopyFrom(this);
    return newSection;
  }
  
  public void shallowCopyFrom(SimpleTemplateConditionalSection other) {
    super.shallowCopyFrom(other);
    // Copies the name after the superclass state so the subclass field is also carried over.
    this.sectionName = other.sectionName;
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateNamedSection#getSectionName()
   */
  public String getSectionName() {
    return sectionName;
  }

  
  /**
   * Set (or clear) the section name
   * @param sectionName an optional section name
   */
  public void setSectionName(String sectionName) {
	  this.sectionName = sectionName;
  }
  
  /** 
   * Allow control over position-based equality
   */
  public boolean equals(Object other, boolean ignorePosition) {
    if (!(other instanceof SimpleTemplateConditionalSection))
      return false;
    SimpleTemplateConditionalSection otherRS = (SimpleTemplateConditionalSection)other;
    // The name must match before inherited equality is checked. This keeps equals consistent with
    // hashCode, which also uses the name.
    if (!Equivalence.equivalentObjects(this.sectionName, otherRS.sectionName))
      return false;
    return super.equals(other, ignorePosition);
  }
  
  public boolean equals(Object other) {
    // Plain equals always takes position into account.
    return this.equals(other, false);
  }
  
  public int hashCode() {
    // The constant stands in for a null name, so two unnamed sections with equal inherited state
    // hash alike.
    return super.hashCode() + ( (sectionName==null ? 121231 : sectionName.hashCode()));
  }

  /**
   * Conditional sections are always populable
   * @return true
   */
  public boolean isPopulable() {
    return true;
  }
}
