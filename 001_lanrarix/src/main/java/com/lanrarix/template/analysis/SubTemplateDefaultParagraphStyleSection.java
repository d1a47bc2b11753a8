package com.lanrarix.template.analysis;

/**
 * Used by processing to mark the start of the paragraph text range that has the
 * <em>Default Paragraph Style</em> applied.
 */
public class SubTemplateDefaultParagraphStyleSection extends SimpleTemplateSection {

    /**
     * Only the start is set; the end index keeps its inherited value.
     */
    public SubTemplateDefaultParagraphStyleSection(long startIdx) {
        super();
        this.startIndex = startIdx;
    }

    public boolean isPopulable() { return true; }

}
