/*
 * Holds the analysed details of one placeholder field in a template: its name, the table cell
 * containing it, the heading sequences of its paragraph, and whether it is a form field or the
 * first field in its table row. The section override, renderer name and parameters, and id are not
 * stored here but read on demand from the inherited parsedFieldDetails and its qualifiers.
 * Equality compares the locally stored values first and then defers to the bookmarked-section
 * comparison, and hashCode sums matching terms. Two text forms are built, a full indented debug
 * form and a brief one.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

/**
 * Default implementation of a placeholder {@link TemplateField} for
 * the analysis of the template.
 */
public class SimpleTemplateField
  extends SimpleBookmarkedTemplateSection
  implements TemplateField
{
  private String fieldName;
  private boolean firstFieldInTableRow;
  /**
   * Part of equality and hashing, so two fields with the same name in different cells are unequal.
   */
  private SimpleTemplateTableCell containingCell;
  private String closeParaHeadingSequence;
  private String openParaHeadingSequence;
  private boolean isFormField;
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getFieldName()
   */
  public String getFieldName() {
    return fieldName;
  }
  
  /**
   * Set the field name
   */
  public void setFieldName(String name) {
    fieldName = name;
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getSectionNameOverride()
   */
  public String getSectionNameOverride() {
    // Either parsedFieldDetails or its qualifiers may be null, and either one yields null here;
    // the renderer and id getters below use the same guard.
    return (parsedFieldDetails != null
              && parsedFieldDetails.getQualifiers() != null
            ? parsedFieldDetails.getQualifiers().getSectionOverride()
            : null);
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getRendererName()
   */
  public String getRendererName() {
    return (parsedFieldDetails != null
              && parsedFieldDetails.getQualifiers() != null
            ? parsedFieldDetails.getQualifiers().getRendererName()
            : null);
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getRendererParams()
   */
  public String[] getRendererParams() {
    // A null result means there are no qualifiers or no parameters, which the two text forms print
    // differently from an empty array.
    return (parsedFieldDetails != null
              && parsedFieldDetails.getQualifiers() != null
            ? parsedFieldDetails.getQualifiers().getRendererParams()
            : null);
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getId()
   */
  public String getId() {
    return (parsedFieldDetails != null
              && parsedFieldDetails.getQualifiers() != null
            ? parsedFieldDetails.getQualifiers().getId()
            : null);
  }
  
  /**
   * @return true if this is the first field in a table row
   */
  public boolean isFirstFieldInTableRow() {
    return firstFieldInTableRow;
  }
  
  /**
   *  Set to true if this is the first field in a table row
   */
  public void setFirstFieldInTableRow(boolean value) {
    firstFieldInTableRow = value;
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateField#isFormField()
   */
  public boolean isFormField() {
    return isFormField;
  }


  public void setFormField(boolean isFormField) {
    this.isFormField = isFormField;
  }


  /**
   * @see com.lanrarix.template.analysis.TemplateField#getCloseParaHeadingSequence()
   */
  public String getCloseParaHeadingSequence() {
    return closeParaHeadingSequence;
  }
  
  /**
   * Set the close heading sequence of the paragraph
   * that contains this field.
   * @param value sequence
   */
  public void setCloseParaHeadingSequence(String value) {
    closeParaHeadingSequence = value;
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getOpenParaHeadingSequence()
   */
  public String getOpenParaHeadingSequence() {
    return openParaHeadingSequence;
  }
  
  /**
   * Set the heading sequence of the containing paragraph that 
   * contains this field
   */
  public void setOpenParaHeadingSequence(String value) {
    openParaHeadingSequence = value;
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateField#getContainingCell()
   */
  public SimpleTemplateTableCell getContainingCell() {
    return containingCell;
  }
  
  /**
   * Set the cell that contains this field
   */
  public void setContainingCell(SimpleTemplateTableCell cell) {
    containingCell = cell;
  }
  
  /** 
   * Placeholders can always be populated
   * 
   * @return true
   */
  public boolean isPopulable() {
    return true;
  }
  
  /**
   * @return true if the parsed field details describe a hyperlink
   */
  public boolean isHyperlink() {
    return parsedFieldDetails != null
           && parsedFieldDetails.isHyperlink();
  }

  /**
   * @return true if the parsed field details describe an HTML inject lookup reference
   */
  public boolean isHtmlRef() {
    return parsedFieldDetails != null
           && parsedFieldDetails.isHtmlInjectLookupRef();
  }

  
  /** 
   * Position-sensitive equality
   */
  public boolean equals(Object other) {
    return this.equals(other,false);
  }
  
  /** 
   * Allow control over position-based equality
   */
  public boolean equals(Object other, boolean ignorePosition) {
    // Beyond this identity check, the superclass comparison runs last and matches the bookmark
    // name and, unless ignorePosition is set, the four bookmark indices.
    if (this == other)
      return true;
    if (!(other instanceof SimpleTemplateField))
      return false;
    SimpleTemplateField otherField = (SimpleTemplateField)other;
    // Reference values are compared through Equivalence.equivalentObjects and the two flags with
    // plain !=; any mismatch returns false before the superclass is consulted.
    if (    !Equivalence.equivalentObjects(this.fieldName,otherField.fieldName)
         || this.firstFieldInTableRow != otherField.firstFieldInTableRow
         || !Equivalence.equivalentObjects(this.containingCell, otherField.containingCell)
         || !Equivalence.equivalentObjects(this.openParaHeadingSequence, otherField.openParaHeadingSequence)
         || !Equivalence.equivalentObjects(this.closeParaHeadingSequence, otherField.closeParaHeadingSequence)
         || this.isFormField != otherField.isFormField )
      return false;
    return super.equals(other, ignorePosition);
  }
  
  public int hashCode() {
    // Adds super.hashCode to one term for each value compared in equals, using a fixed constant
    // for a null reference and paired constants for the flags, so flipping either flag changes the
    // sum by exactly one, e.g. 21 to 22.
    return super.hashCode()
    + (fieldName == null ? 1 : fieldName.hashCode())
    + (firstFieldInTableRow ? 21 : 22)
    + (containingCell == null ? 5234343 : containingCell.hashCode())
    + (openParaHeadingSequence == null ? 23563621 : openParaHeadingSequence.hashCode())
    + (closeParaHeadingSequence == null ? 62376121 : closeParaHeadingSequence.hashCode())
    + (isFormField ? 12313 : 12312);
  }

  /**
   * @see com.lanrarix.template.analysis.SimpleTemplateSection#toDebugString(int)
   */
  public String toDebugString(int level) {
    // Indents two spaces per level, so level 3 gives six spaces; each entry starts with a newline
    // so nested entries print on their own lines.
    StringBuffer offsetBuffer = new StringBuffer();
    for (int i = 0; i < level; ++i)
      offsetBuffer.append("  ");
    String offset = offsetBuffer.toString();
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n");
    buffer.append(offset);
    buffer.append("(Field = ");
    buffer.append(fieldName);
    buffer.append(", sectionNameOverride=");
    buffer.append(this.getSectionNameOverride());
    buffer.append(", rendererName=");
    buffer.append(this.getRendererName());
    buffer.append("(");
    // Parentheses are always printed here, so both a null and an empty parameter array give "()";
    // parameters are quoted and comma-separated, e.g. a and b print as ("a","b").
    if (this.getRendererParams() != null) {
      for (int i = 0; i < this.getRendererParams().length; ++i) {
        if (i > 0)
          buffer.append(",");
        buffer.append("\"");
        buffer.append(this.getRendererParams()[i]);
        buffer.append("\"");
      }
    }
    buffer.append("), id=");
    buffer.append(this.getId());
    buffer.append(", firstFieldInTableRow=");
    buffer.append(firstFieldInTableRow);
    buffer.append(", containingCell=");
    buffer.append(containingCell==null ? "<null>" : containingCell.getClass().getName() + "@" + containingCell.hashCode());
    buffer.append(", isFormField=").append(isFormField);
    buffer.append(")");
    return buffer.toString();
  }
  
  /**
   * Unlike toDebugString, this adds no indentation or leading newline and leaves out the section,
   * renderer and id parts when they are null; a field named total with no qualifiers prints as:
   * total, firstInRow=false, containingCell=<null>, isFormField=false.
   */
  public String toBriefString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(fieldName);
    if (this.getSectionNameOverride() != null) {
      buffer.append(", section=");
      buffer.append(this.getSectionNameOverride());
    }
    if (this.getRendererName() != null) {
      buffer.append(", renderer=");
      buffer.append(this.getRendererName());
      // Parentheses appear only for a non-null parameter array, so an empty array prints () but a
      // null one prints nothing after the renderer name.
      if (this.getRendererParams() != null) {
        buffer.append("(");
        for (int i = 0; i < this.getRendererParams().length; ++i) {
          if (i > 0)
            buffer.append(",");
          buffer.append("\"");
          buffer.append(this.getRendererParams()[i]);
          buffer.append("\"");
        }
        buffer.append(")");
      }
    }
    if (this.getId() != null) {
      buffer.append(", id=");
      buffer.append(this.getId());
    }
    buffer.append(", firstInRow=").append(firstFieldInTableRow);
    buffer.append(", containingCell=");
    buffer.append(containingCell==null ? "<null>" : containingCell.getClass().getName() + "@" + containingCell.hashCode());
    buffer.append(", isFormField=").append(isFormField);
    return buffer.toString();
  }
}
