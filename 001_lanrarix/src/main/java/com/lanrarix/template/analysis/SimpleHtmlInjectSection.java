package com.lanrarix.template.analysis;

/**
 * Marks where HTML content looked up by name is injected. It is always populable.
 */
public class SimpleHtmlInjectSection extends SimpleTemplateSection {

  private String lookupName;

  public SimpleHtmlInjectSection(String lookupName) {
    this.lookupName = lookupName;
  }

  public String getLookupName() {
    return lookupName;
  }

  @Override
  public boolean isPopulable() {
    return true;
  }
}
