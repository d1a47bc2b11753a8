/*
 * Read-only result of analysing a template: its sections and fields, nested analyses for styles
 * and meta content, list tree and list styles, image analysis, error messages with suggestions,
 * and flags recorded while the template was processed.
 */
package com.lanrarix.template.analysis;

import java.io.Serializable;

import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;

/**
 * The result of analysing a template.
 */
public interface TemplateAnalysis extends Serializable {

  TemplateSection[] getSections();

  TemplateField[] getFields();

  long getLength();

  boolean hasTOC();

  TemplateAnalysis getStyleAnalysis();

  TemplateAnalysis getMetaAnalysis();

  boolean hasDynamicTableStyling();

  char[] getStaticNewStyles();

  boolean getProcessedWithExternalConverter();

  boolean getProcessedAllowingPaddedFields();

  String getOriginalMD5();

  /**
   * Callers can test this flag before fetching the messages below.
   */
  boolean hasTemplateErrors();

  MessageAndSuggestions[] getTemplateErrorMessages();

  ImageAnalysis getTemplateImages();

  boolean hasTableWithMergedNonBreakingRows();

  TextWritableSafeAreas getWritableSafeAreas();

  ListTree getListTree();

  ListStyles getListStyles();

  boolean isCoordinatorTemplate();
}
