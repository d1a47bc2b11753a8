/*
 * A stretch of template to be skipped: the skip flag is set at construction and the section always
 * reports itself populable. Equality requires another skip section.
 */
package com.lanrarix.template.analysis;

public class SimpleTemplateSkipSection extends SimpleTemplateSection {

  public SimpleTemplateSkipSection() {
    skipSection = true;
  }

  @Override
  public boolean isPopulable() { // can be legally populated
    return true;
  }

  @Override
  public boolean equals(Object other, boolean ignorePosition) {
    if (!(other instanceof SimpleTemplateSkipSection)) {
      return false;
    }

    return super.equals(other, ignorePosition);
  }
}
