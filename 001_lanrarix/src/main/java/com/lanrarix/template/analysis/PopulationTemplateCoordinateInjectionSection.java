package com.lanrarix.template.analysis;

/**
 * Section placed in the template to signal when
 * to inject the coordinate to populate
 *
 */
public class PopulationTemplateCoordinateInjectionSection extends SimpleTemplateSection {
  
  /**
   * Zero-width marker at idx that carries no content of its own.
   */
  public PopulationTemplateCoordinateInjectionSection(long idx) {
    startIndex = idx;
    endIndex = idx;
  }
  public boolean isPopulable() {
    return true;
  }
}
