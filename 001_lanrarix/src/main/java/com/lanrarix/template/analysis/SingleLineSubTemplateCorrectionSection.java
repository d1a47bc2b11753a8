package com.lanrarix.template.analysis;

/**
 * Used by processing to flag the position of a subtemplate that is entirely embedded in a paragraph,
 * where its output needs correcting. The section starts and ends at the same index.
 */
public class SingleLineSubTemplateCorrectionSection extends SimpleTemplateSection {

    /**
     * Start and end share one index, so the section spans an empty range that marks a single
     * position.
     */
    public SingleLineSubTemplateCorrectionSection(long startIndex) {
        super();
        this.startIndex = startIndex;
        this.endIndex = startIndex;
    }

    public boolean isPopulable() { return true; }

}
