package com.lanrarix.template.analysis;

/**
 * Marks the insertion point for styles, before the close of the styles or the automatic styles. It
 * is always populable.
 */
public class StyleInsertionSection extends SimpleTemplateSection {

  private boolean automaticStylesSection;

  public StyleInsertionSection() {
  }

  public boolean isAutomaticStylesSection() {
    return automaticStylesSection;
  }

  public void setAutomaticStylesSection(boolean automaticStylesSection) {
    this.automaticStylesSection = automaticStylesSection;
  }

  @Override
  public boolean isPopulable() {
    return true;
  }
}
