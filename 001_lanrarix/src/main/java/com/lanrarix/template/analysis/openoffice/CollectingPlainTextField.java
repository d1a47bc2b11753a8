package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.SimpleTemplateSkipSection;

import java.util.ArrayList;

/**
 * Holds the information for a plain text field with a the correct prefix and
 * suffix.
 */
class CollectingPlainTextField {

    
    String fieldText;
    long startIdx;
    long endIdx;
    private boolean complete;

    // if the text field is interleaved (so the start stuff is broken across
    // different text runs
    // eg
    // <span><teal>abc<blue>def
    // </span><span><teal>ghi<blue>jkl
    // </span>
    // will be patched to two runs like
    // <span><teal>abcghi<blue>defjkl
    boolean partialStart;
    String partialStartTag;
    boolean partialEnd;
    String partialEndTag;

    final ODFContentAnalyzer.BufferedElementList fieldStartHistoryView;
    ODFContentAnalyzer.BufferedElementList fieldEndHistoryView; //cant be final, as needs to be generated later
    
    private final CommentTypeLoader commentTypeLoader = new CommentTypeLoader();
    private CommentType commentType;
    
    /**
     * Filled by addSkipSection in call order.
     */
    private ArrayList skipPieces = new ArrayList();
    
    private final String prefix;
    private final String suffix;
    
    public CollectingPlainTextField(String prefix, String suffix, long startIdx,          
            ODFHandlerObfImpl.XMLContext context, ODFContentAnalyzer.BufferedElementList history,
            ODFContentAnalyzer.BufferedElementList future) {
        super();
        this.prefix = prefix;
        this.suffix = suffix;
        this.startIdx = startIdx;
        // Copies the history list as it stood at the field start, so later shifts of the shared
        // list do not alter it; the elements themselves are shared.
        this.fieldStartHistoryView = new ODFContentAnalyzer.BufferedElementList(history);
    }
    
    /**
     * @param text
     */
    void addText(String text) {
        // The comment check below reruns on each append until a type is found, so a prefix split
        // across several text runs is still detected once enough text has arrived.
        if (fieldText == null) {
            fieldText = text;
        } else {
            fieldText += text;
        }
        // check for the comment start, but only once
        if (commentType == null && fieldText != null) {
            // does this field start with the prefix
            if (fieldText.startsWith(prefix)) {
                // if we do, then grab text which follows
                String currentFieldText = fieldText.substring(prefix.length());
                
                // and find a comment start type (as this may be a comment)
                commentType = commentTypeLoader.getTypeFor(currentFieldText);
            }
        }
    }

    
    /**
     * Requires the text to start with the prefix and end with the suffix, else throws
     * IllegalStateException. For example, prefix "^{", suffix "}" and text "^{name}" give "name".
     */
    String getFieldName() {
        //eg prefix=^{ and suffix=}
        //<<^{text for a field with prefix and suffix^{eg}>>
        if (fieldText.startsWith(prefix) && fieldText.endsWith(suffix)) {
            return fieldText.substring(prefix.length(), fieldText.length()-suffix.length());
        } else {
            throw new IllegalStateException("Bad Plain Text Field:[" + fieldText + "]");
        }
    }
    
    String getFieldContents() {
        //eg prefix=^{ and suffix=}
        //<<^{text for a field with prefix and suffix^{eg}>>
        String data = fieldText;
        // Unlike getFieldName, a missing prefix or suffix is tolerated and only what is present is
        // stripped; "^{abc" gives "abc".
        if (data.startsWith(prefix)) {
            data = data.substring(prefix.length());
        }
        if (data.endsWith(suffix)) {
            data = data.substring(0, data.length()-suffix.length());
        }
        return data;
    }

    /**
     * @param startIdx
     * @param endIdx
     */
    void addSkipSection(long startIdx, long endIdx) {
        // capture the skip section for later
        SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
        skip.setStartIndex(startIdx);
        skip.setEndIndex(endIdx);
        skipPieces.add(skip);
    }
    
    

    /**
     * @return the skip sections as an array, or null if there are none
     */
    public SimpleTemplateSkipSection[] getSkipSections() {
        // Null rather than an empty array when nothing was recorded, so callers must check.
        SimpleTemplateSkipSection[] result = null;
        if (!skipPieces.isEmpty()) {
            result = new SimpleTemplateSkipSection[skipPieces.size()];
            skipPieces.toArray(result);
        }
        return result;
    }
    
    

    /**
     * @param history the history at the end of the field
     */
    public void setComplete(ODFContentAnalyzer.BufferedElementList history) {
        // fieldEndHistoryView stays null until this is called.
        this.fieldEndHistoryView = history;
        complete = true;
    }
    
    
    
    public boolean isComment() {
        return commentType != null;
    }

    public CommentType getCommentType() {
        return commentType;
    }
    
    public boolean commentComplete() {
        // False when no comment type was found; otherwise true once the contents end in that
        // type's suffix.
        return CommentType.commentCompleted(commentType, getFieldContents());
    }
    
    /**
     * @return the complete
     */
    public boolean isComplete() {
        return complete;
    }


}
