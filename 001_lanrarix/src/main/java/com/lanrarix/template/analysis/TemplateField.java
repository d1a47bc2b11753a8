/*
 * Extends a template section with what a field placeholder carries: its name, an optional
 * section-name override, a renderer and its parameters, form-field and heading-sequence details,
 * its containing cell and bookmark end indexes.
 */
package com.lanrarix.template.analysis;

/**
 * A field (placeholder) in a template.
 */
public interface TemplateField extends TemplateSection {

  String getFieldName();

  String getSectionNameOverride();

  String getRendererName();

  String[] getRendererParams();

  String getId();

  boolean isFormField();

  String getOpenParaHeadingSequence();

  String getCloseParaHeadingSequence();

  SimpleTemplateTableCell getContainingCell();

  long getBookmarkStartEndIdx();

  long getBookmarkEndEndIdx();
}
