package com.lanrarix.template.analysis;

/**
 * Zero width section marking the location in the template where a
 * master page style sub-template correction applies.
 */
public class MasterPageStyleSubTemplateCorrectionSection extends
    SimpleTemplateSection {

  /**
   * A new zero width section
   * @param idx index of the start of the section
   */
  public MasterPageStyleSubTemplateCorrectionSection(long idx) {
    // Start and end are the same index, so the section covers no template content and only marks a
    // position.
    this.startIndex = idx;
    this.endIndex = idx;
  }
  
  public boolean isPopulable() {
    return true;
  }
}
