package com.lanrarix.template.analysis;

/**
 * Instances represent populable plain text segments
 * holding XML adjustment content.
 */
public class TemplateXMLAdjustmentSection extends SimpleTemplatePlainTextSection
{
    public TemplateXMLAdjustmentSection(String content)
    {
        super(content);
    }

    /**
     * Always reports itself populable, whatever the content.
     */
    @Override
    public boolean isPopulable()
    {
        return true;
    }

}
