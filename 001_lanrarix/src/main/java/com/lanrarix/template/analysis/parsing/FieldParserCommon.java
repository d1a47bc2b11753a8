package com.lanrarix.template.analysis.parsing;

import com.lanrarix.util.DMProperties;

/**
 * Support helper class for field parser implementations.
 * 
 */
public class FieldParserCommon {

    public static final String PROP_NAME_BRACKETING_ENABLED =
        "lanrarix.analyzer.field.nameBracketing.enabled";
    public static final String PROP_NAME_BRACKETING_HYPHEN_ALLOWED =
        "lanrarix.analyzer.field.nameBracketing.hyphenAllowed";

    /**
     * The character value of a dodgy 'word' version of a hyphen (en dash),
     * treated as a hyphen.
     */
    public static final char CHAR_DODGY_WORD_LONG_HYPHEN = '\u2013';

    /**
     * The character value of a dodgy 'word' version of a long hyphen (em
     * dash), treated as a hyphen.
     */
    public static final char CHAR_OTHER_DODGY_WORD_LONG_HYPHEN = '\u2014';

    public static boolean isHyphen(char ch) {
        return
        // dashes as special chars...
        ch == '-' || ch == CHAR_DODGY_WORD_LONG_HYPHEN
            || ch == CHAR_OTHER_DODGY_WORD_LONG_HYPHEN;
    }

    /**
     * Gives the index of the first plain hyphen or dash, or -1 when the term is null or has none.
     */
    public static int indexOfHyphen(String term) {
        int result = -1;
        if (term != null) {
            for (int i = 0; i < term.length(); i++) {
                final char ch = term.charAt(i);
                if (isHyphen(ch)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isFieldNameBracketingEnabled() {
        return DMProperties.getBoolean(PROP_NAME_BRACKETING_ENABLED, true);
    }

    /**
     * Always false while bracketing is disabled, whatever the hyphen property says. Both
     * properties default to true.
     */
    public static boolean isFieldNameBracketingHyphenAllowed() {
        return isFieldNameBracketingEnabled()
            && DMProperties.getBoolean(PROP_NAME_BRACKETING_HYPHEN_ALLOWED,
                    true);
    }

    /**
     * Strips one leading bracket pair and keeps any text after it, so "[a-b]c" becomes "a-bc" and
     * "[x]" becomes "x". Only the first "]" closes the pair. Input without a leading "[" or
     * without any "]" comes back unchanged. A null field throws NullPointerException.
     */
    public static String unbracket(String field) {
        if (field.startsWith("[")) {
            final int closeIdx = field.indexOf("]");
            if (closeIdx != -1) {
                String newField = field.substring(1, closeIdx);
                if (closeIdx < field.length() - 1) {
                    newField += field.substring(closeIdx + 1);
                }
                field = newField;
            }
        }
        return field;
    }

}
