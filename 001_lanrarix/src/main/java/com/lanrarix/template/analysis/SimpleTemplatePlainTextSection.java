/*
 * Holds a literal run of template text. Its populable flag stays false unless the two-argument
 * constructor sets it, and equality checks the content before the base section fields.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

public class SimpleTemplatePlainTextSection extends SimpleTemplateSection {

  private String content;
  private boolean populable;

  /**
   * This constructor leaves populable at its default false.
   */
  public SimpleTemplatePlainTextSection(String content) {
    this.content = content;
  }

  public SimpleTemplatePlainTextSection(String content, boolean populable) {
    this.content = content;
    this.populable = populable;
  }

  public String getContent() {
    return this.content;
  }

  @Override
  public boolean equals(Object other, boolean ignorePosition) {

    if (!(other instanceof SimpleTemplatePlainTextSection)) {
      return false;
    }

    SimpleTemplatePlainTextSection otherPTS = (SimpleTemplatePlainTextSection) other;

    // Content is compared with Equivalence before the base comparison, so differing text fails
    // fast.
    if (!Equivalence.equivalentObjects(this.content, otherPTS.content)) {
      return false;
    }

    return super.equals(other, ignorePosition);
  }

  @Override
  public boolean isPopulable() {
    return this.populable;
  }

}
