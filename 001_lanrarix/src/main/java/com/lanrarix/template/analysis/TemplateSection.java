package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * A section of a template: a range of the template text, possibly with sub-sections.
 */
public interface TemplateSection extends Serializable {

  long getLength();

  long getStartIndex();

  long getEndIndex();

  long getPreAmbleEndIdx();

  long getPostAmbleStartIdx();

  boolean isConditional();

  boolean isRepeatable();

  boolean isPopulable();

  boolean isContainer();

  boolean isArtificial();

  boolean isSkipSection();

  boolean skipPreAndPostAmble();

  TemplateSection[] getSubSections();

  ParsedField getParsedFieldDetails();

  boolean equals(Object other, boolean ignorePosition);
}
