package com.lanrarix.template.analysis.openoffice;

/**
 * Analyses the styles.xml of an ODF template (headers, footers and styles).
 */
public class ODFStyleAnalyzer extends ODFContentAnalyzer {

    public ODFStyleAnalyzer() {
        super(true);
    }
}
