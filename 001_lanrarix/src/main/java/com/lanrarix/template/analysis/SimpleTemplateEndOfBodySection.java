package com.lanrarix.template.analysis;

/**
 * Section placed at the end of the body
 *
 */
public class SimpleTemplateEndOfBodySection extends SimpleTemplateSection {

  public SimpleTemplateEndOfBodySection(long idx) {
    // Only a position is recorded here.
    startIndex = idx;
  }
  
  public boolean isPopulable() {
    return true;
  }
}
