/*
 * Builds the list of comment types from numbered properties 1 to 9 and finds the first one whose
 * prefix starts a given text.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentTypeLoader {
    private static List loadTypes() {
        List types = new ArrayList();
        // When comments are disabled the list stays empty, so getTypeFor always returns null.
        if (DMProperties.getBoolean("lanrarix.analyzer.field.comments.enabled", true)) {
            for (int i=1;i<=9;i++) {
                String commentPrefix = DMProperties.getString("lanrarix.analyzer.field.comment."+i+".prefix");
                String commentSuffix = DMProperties.getString("lanrarix.analyzer.field.comment."+i+".suffix");
                // A number with either its prefix or its suffix empty is skipped; gaps in the
                // numbering do not stop the loop.
                if (!StringUtilities.isEmpty(commentPrefix) && !StringUtilities.isEmpty(commentSuffix)) {
                    types.add(new CommentType(commentPrefix, commentSuffix));
                }
            }
        }
        return types;
    }
    
    /**
     * Loaded once per loader instance, when it is constructed.
     */
    private final List types = loadTypes();

    public CommentType getTypeFor(String text) {
        CommentType foundType = null;
        for (Iterator it = types.iterator();it.hasNext();) {
            CommentType type = (CommentType) it.next();
            //the first matching type wins
            if (type.isComment(text)) {
                foundType = type;
                break;
            }
        }
        return foundType;
    }
}
