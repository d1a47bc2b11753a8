/*
 * A container section that is marked repeatable by its constructor. It adds a section name, a step
 * size (default 1), a step-down flag and a flag telling whether it was derived from a repeating
 * table row. All four feed equality and hash code on top of the inherited fields. The one-argument
 * equals always compares with positions.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

public class SimpleTemplateRepeatableSection extends SimpleTemplateContainer implements
    TemplateNamedSection, TemplateNameableSection {

  public SimpleTemplateRepeatableSection() {
    repeatable = true;
  }

  protected String sectionName;
  private boolean derivedFromRepeatingTableRow;
  /**
   * Starts at 1 rather than 0, so a section that was never configured still steps one at a time.
   */
  private int stepSize = 1;
  private boolean stepDown;

  /**
   * Always builds the base repeatable type, whatever the runtime class of this section, so calling
   * it on a list item returns a plain repeatable section.
   */
  public SimpleTemplateRepeatableSection newShallowCopy() {
    SimpleTemplateRepeatableSection newSection = new SimpleTemplateRepeatableSection();
    newSection.shallowCopyFrom(this);
    return newSection;
  }

  /**
   * Adds only sectionName on top of the inherited copy; the target's step size, step-down and
   * table-row flags keep whatever values it already has.
   */
  public void shallowCopyFrom(SimpleTemplateRepeatableSection other) {
    super.shallowCopyFrom(other);
    sectionName = other.sectionName;
  }

  public int getStepSize() {
    return stepSize;
  }

  public void setStepSize(int stepSize) {
    this.stepSize = stepSize;
  }

  public boolean getStepDown() {
    return stepDown;
  }

  public void setStepDown(boolean stepDown) {
    this.stepDown = stepDown;
  }

  @Override
  public String getSectionName() {
    return this.sectionName;
  }

  @Override
  public void setSectionName(String sectionName) {
    this.sectionName = sectionName;
  }

  public boolean isDerivedFromRepeatingTableRow() {
    return this.derivedFromRepeatingTableRow;
  }

  public void setDerivedFromRepeatingTableRow(boolean derivedFromRepeatingTableRow) {
    this.derivedFromRepeatingTableRow = derivedFromRepeatingTableRow;
  }

  @Override
  public boolean equals(Object other, boolean ignorePosition) {

    if (!(other instanceof SimpleTemplateRepeatableSection)) {
      return false;
    }

    SimpleTemplateRepeatableSection otherRS = (SimpleTemplateRepeatableSection) other;

    // Step settings and the table-row flag are compared in every mode, since they are not
    // positional.
    if (derivedFromRepeatingTableRow != otherRS.derivedFromRepeatingTableRow ||
        stepSize != otherRS.stepSize || stepDown != otherRS.stepDown) {
      return false;
    }

    if (!Equivalence.equivalentObjects(this.sectionName, otherRS.sectionName)) {
      return false;
    }

    return super.equals(other, ignorePosition);
  }

  @Override
  public boolean equals(Object other) {
    return equals(other, false);
  }

  @Override
  public int hashCode() {
    // A null name contributes the fixed 121231, and stepSize is scaled by 1245261, so step 2 adds
    // 2490522. Int overflow wraps silently, which keeps the result deterministic.
    return super.hashCode() + (sectionName == null ? 121231 : sectionName.hashCode()) +
                                                             (derivedFromRepeatingTableRow ? 1235
                                                                 : 2363)
                                                             + stepSize * 1245261
                                                             + (stepDown ? 235 : 3647);
  }

  @Override
  public boolean isPopulable() {
    return true;
  }
}
