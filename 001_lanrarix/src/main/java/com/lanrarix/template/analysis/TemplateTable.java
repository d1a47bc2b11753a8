/*
 * Extends a template section with a table's rows, both all together and split into header and
 * non-header rows, and its columns; the replace methods swap these arrays out.
 */
package com.lanrarix.template.analysis;

/**
 * A table in a template.
 */
public interface TemplateTable extends TemplateSection {

  TemplateSection[] getAllRows();

  TemplateSection[] getHeaderRows();

  TemplateSection[] getNonHeaderRows();

  TemplateSection[] getColumns();

  void replaceColumns(TemplateSection[] newColumns);

  void replaceHeaderRows(TemplateSection[] newRows);

  void replaceNonHeaderRows(TemplateSection[] newRows);
}
