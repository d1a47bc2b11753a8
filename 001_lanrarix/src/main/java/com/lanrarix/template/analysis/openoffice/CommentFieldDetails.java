/*
 * Holds the element history view captured at the start of a comment field and hands it back
 * unchanged through its getter.
 */
package com.lanrarix.template.analysis.openoffice;

public class CommentFieldDetails {
    
    private final ODFContentAnalyzer.BufferedElementList commentStartHistoryView;

    public CommentFieldDetails(ODFContentAnalyzer.BufferedElementList commentStartHistoryView) {
        super();
        this.commentStartHistoryView = commentStartHistoryView;
    }

    public ODFContentAnalyzer.BufferedElementList getCommentStartHistoryView() {
        return commentStartHistoryView;
    }
    
    

}
