package com.lanrarix.template.analysis.openoffice.style;

/**
 * The two passes of the style renamer: collect the style names, then rename them.
 */
public enum StyleRenamerPhase {
  COLLECT, RENAME
}
