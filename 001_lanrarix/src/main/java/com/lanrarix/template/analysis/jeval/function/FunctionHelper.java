package com.lanrarix.template.analysis.jeval.function;

import net.sourceforge.jeval.function.FunctionException;

/**
 * Argument helpers for functions.
 */
public class FunctionHelper {

    /**
     * Trims the value and removes the enclosing quote characters. When quotes are not required an
     * unquoted value (such as a number) comes back trimmed; otherwise it is an error.
     */
    public static String trimAndRemoveQuoteChars(String value, char quoteCharacter,
            boolean quotesRequired) throws FunctionException {
        String trimmed = value.trim();
        if (!quotesRequired && (trimmed.length() < 2 || trimmed.charAt(0) != quoteCharacter
                || trimmed.charAt(trimmed.length() - 1) != quoteCharacter)) {
            return trimmed;
        }
        return net.sourceforge.jeval.function.FunctionHelper.trimAndRemoveQuoteChars(trimmed,
                quoteCharacter);
    }
}
