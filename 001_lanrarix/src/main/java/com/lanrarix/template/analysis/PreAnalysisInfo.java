/*
 * Implements TemplateAnalysis around one flag given at construction, which records whether the
 * template was processed with an external converter. Only that flag and a few fixed answers are
 * available: the style and meta analyses are null, and the merged-rows, padded-fields and
 * coordinator checks are false. Every other accessor throws IllegalStateException, so code holding
 * this object may ask only for the converter flag or those fixed values.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;

/**
 * Hack version for template analysis that needs to be performed
 * externally
 *
 */
public class PreAnalysisInfo implements TemplateAnalysis {

  /**
   * Set once in the constructor and never changed; it is the only state the object holds.
   */
  private boolean processedWithExternalConverter;
  
  public PreAnalysisInfo(boolean processedWithExternalConverter) {
    this.processedWithExternalConverter = processedWithExternalConverter;
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getProcessedWithExternalConverter()
   */
  public boolean getProcessedWithExternalConverter() {
    return this.processedWithExternalConverter;
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getSections()
   */
  public TemplateSection[] getSections() {
    // Sections, fields, length and the other template data are not held here, so this accessor and
    // the ones like it throw IllegalStateException rather than return an empty result.
    throw new IllegalStateException("not implemented");
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getFields()
   */
  public TemplateField[] getFields() {
    throw new IllegalStateException("not implemented");
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getLength()
   */
  public long getLength() {
    throw new IllegalStateException("not implemented");
  }

  /* (non-Javadoc)
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getOriginalMD5()
   */
  public String getOriginalMD5() {
    throw new IllegalStateException("not implemented");
  }
  
  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#hasDynamicTableStyling()
   */
  public boolean hasDynamicTableStyling() {
    throw new IllegalStateException("not implemented");
  }

  /* (non-Javadoc)
   * @see com.lanrarix.template.analysis.TemplateAnalysis#hasTemplateErrors()
   */
  public boolean hasTemplateErrors() {
    throw new IllegalStateException("not implemented");
  }

  /* (non-Javadoc)
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getTemplateErrorMessages()
   */
  public MessageAndSuggestions[] getTemplateErrorMessages() {
    throw new IllegalStateException("not implemented");
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getStaticNewStyles()
   */
  public char[] getStaticNewStyles() {
    throw new IllegalStateException("not implemented");
  }

  /**
   * @see com.lanrarix.template.analysis.TemplateAnalysis#getTemplateImages()
   */
  public ImageAnalysis getTemplateImages() {
    throw new IllegalStateException("not implemented");
  }
  
  /* (non-Javadoc)
   * @see com.lanrarix.template.analysis.TemplateAnalysis#hasTOC()
   */
  public boolean hasTOC() {
    throw new IllegalStateException("not implemented");
  }

  /**
   * Returns null rather than throwing, so callers must null-check the style and meta analyses
   * before use.
   */
  public TemplateAnalysis getStyleAnalysis() {
    return null;
  }

  public TemplateAnalysis getMetaAnalysis() {
    return null;
  }

  /**
   * These boolean queries return a fixed false instead of throwing, so they can be called on any
   * instance without an exception.
   */
  public boolean hasTableWithMergedNonBreakingRows() {
    return false;
  }

  public boolean getProcessedAllowingPaddedFields() {
    return false;
  }
  
  public TextWritableSafeAreas getWritableSafeAreas() {
    throw new IllegalStateException("Not implemented");
  }

  public ListTree getListTree() {
    throw new IllegalStateException("Not implemented");
  }

  public ListStyles getListStyles() {
    throw new IllegalStateException("Not implemented");
  }

  public boolean isCoordinatorTemplate() {
    return false;
  }
}
