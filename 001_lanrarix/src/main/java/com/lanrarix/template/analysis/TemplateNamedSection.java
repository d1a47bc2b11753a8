package com.lanrarix.template.analysis;

/**
 * A section that has a name.
 */
public interface TemplateNamedSection {

  String getSectionName();
}
