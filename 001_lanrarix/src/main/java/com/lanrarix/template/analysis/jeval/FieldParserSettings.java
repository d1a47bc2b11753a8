package com.lanrarix.template.analysis.jeval;

/**
 * How the evaluator recognises field names written bare in an expression.
 */
public interface FieldParserSettings {

    String unbracket(String fieldName);

    boolean isHyphenated(String fieldName);

    boolean bracketedHyphenatedFieldNameEnabled();

    boolean bracketedFieldNamesEnabled();

    boolean forgivingParseMode();
}
