/*
 * Records an error found in the template text: a message, the document text involved, suggestions,
 * start and end positions, and whether it lies outside a paragraph. All of these are fixed at
 * construction, and the section reports itself as populable.
 */
package com.lanrarix.template.analysis;

/**
 * Class representing an error in the text.
 * 
 * The error section will be populable.
 */
public class TemplateErrorSection extends SimpleTemplateSection
{
    private final String message;
    private final String docText;
    private final String[] suggestions;

    private final boolean outsideParagraph;

    public TemplateErrorSection(String message, String docText, String[] suggestions,
            long startIndex, long endIndex, boolean outsideParagraph)
    {
        this.message = message;
        this.docText = docText;
        this.suggestions = suggestions;
        // Start and end are inherited fields, assigned directly here.
        this.startIndex = startIndex;
        this.endIndex = endIndex;

        this.outsideParagraph = outsideParagraph;
    }

    public String getMessage()
    {
        return this.message;
    }

    public String[] getSuggestions()
    {
        // Returns the array passed to the constructor, not a copy.
        return this.suggestions;
    }

    public String getDocText()
    {
        return this.docText;
    }

    @Override
    public boolean isPopulable()
    {
        return true;
    }

    public boolean isOutsideParagraph()
    {
        return this.outsideParagraph;
    }

}
