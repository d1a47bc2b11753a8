/*
 * Top-level container of a parsed template; it adds nothing to its container base.
 */
package com.lanrarix.template.analysis;

public class SimpleTemplateRoot extends SimpleTemplateContainer {

  @Override
  public boolean equals(Object other, boolean ignorePosition) {
    return super.equals(other, ignorePosition);
  }

}
