/*
 * Pairs a comment prefix with a suffix: text is a comment of this type when it starts with the
 * prefix, and complete when it ends with the suffix.
 */
package com.lanrarix.template.analysis.openoffice;

public class CommentType {

    private final String prefix;
    private final String suffix;
    
    CommentType(String prefix, String suffix) {
        super();
        this.prefix = prefix;
        this.suffix = suffix;
    }


    public String getSuffix() {
        return suffix;
    }
    
    
    public boolean isComment(String text) {
        return (text != null && text.startsWith(prefix));
    }
    
    public boolean commentCompleted(String comment) {
        return (comment != null && comment.endsWith(suffix));
    }

    /**
     * A null type counts as not completed.
     */
    public static boolean commentCompleted(CommentType type, String comment) {
        return type != null && type.commentCompleted(comment);
    }
    

}
