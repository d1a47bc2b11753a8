package com.lanrarix.template.analysis.openoffice;

/**
 * Analyses the meta.xml of an ODF template.
 */
public class ODFMetaAnalyzer extends ODFContentAnalyzer {

    public ODFMetaAnalyzer() {
        super(false);
    }
}
