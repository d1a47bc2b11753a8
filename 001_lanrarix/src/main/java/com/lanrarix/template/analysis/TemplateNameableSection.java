package com.lanrarix.template.analysis;

/**
 * A section whose name can be set.
 */
public interface TemplateNameableSection {

  void setSectionName(String sectionName);
}
