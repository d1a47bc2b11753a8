package com.lanrarix.template.analysis.openoffice;

/**
 * Analyses the META-INF/manifest.xml of an ODF template; the result carries the manifest analysis.
 */
public class ODFManifestAnalyzer extends ODFContentAnalyzer {

    public ODFManifestAnalyzer() {
        super(false);
    }
}
