package com.lanrarix.template.analysis;

/**
 * Marks a field that turns off alternating table row colours.
 */
public class TemplateNoTableRowAlternateField extends SimpleTemplateSection {

  public TemplateNoTableRowAlternateField() {
  }
}
