/*
 * Turns the raw text of a template field into a ParsedField that records its kind, its dotted name
 * terms or expression, and any qualifiers, ranges, method calls, step directives or barcode
 * settings. parse is the entry point. It decodes XML entities and curly single quotes, picks a
 * field type from the first prefix or keyword that matches, and passes the rest to
 * parseLookupField, parseNameOrExpr, parseName or a type-specific helper. It always finishes with
 * validateCompleteField. parseName splits a name into terms, and parseNameTerm reads each term's
 * literal value, method call, range and :stepN directive. All members are static and share only
 * constants read from DMProperties, and malformed text ends in a TemplateParseException that
 * carries suggestions.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sourceforge.jeval.EvaluationException;
import com.lanrarix.template.analysis.jeval.Evaluator;

/**
 * Holds no instance state. Every method is static, so callers share only the static final
 * constants below.
 */
public class FieldParser {

    /**
     * Each prefix is read from DMProperties once, when the class is loaded, so a property changed
     * afterwards does not alter these values. parse tests them with startsWith in a fixed order,
     * and the first one that matches decides the field type.
     */
    public static final String DM_REPEATING_SECTION_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.repeating.start.prefix");
    public static final String DM_CONDITIONAL_SECTION_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.conditional.start.prefix");
    public static final String DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.conditional.elsecs.start.prefix");
    public static final String DM_CONDITIONAL_SECTION_ELSE_START_PREFIX = DMProperties.getString("lanrarix.analyzer.section.conditional.else.start.prefix");
    public static final String DM_SECTION_END_PREFIX = DMProperties.getString("lanrarix.analyzer.section.end.prefix");
    public static final String DM_REPEATING_ROW_START_PREFIX = DMProperties.getString("lanrarix.analyzer.row.repeating.start.prefix");
    public static final String DM_CONDITIONAL_ROW_START_PREFIX = DMProperties.getString("lanrarix.analyzer.row.conditional.start.prefix");
    public static final String DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX = DMProperties
            .getString("lanrarix.analyzer.row.repeatingOrConditional.end.prefix");
    public static final String DM_CONDITIONAL_COLUMN_PREFIX = DMProperties.getString("lanrarix.analyzer.column.conditional.prefix");
    public static final String DM_HYPERLINK_FIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.field.hyperlink.prefix");
    /**
     * Hyperlink fields accept this prefix as well as the current one. parse checks the current
     * prefix first when choosing which one to strip.
     */
    public static final String DM_HYPERLINK_FIELD_PREFIX_LEGACY = DMProperties.getString("lanrarix.analyzer.field.hyperlink.prefix.legacy");
    public static final String DM_TEMPLATE_REF_PREFIX = DMProperties.getString("lanrarix.analyzer.field.templateRef.prefix");
    public static final String DM_TEMPLATE_REFLOOKUP_PREFIX = DMProperties.getString("lanrarix.analyzer.field.templateRefLookup.prefix");
    /**
     * Unlike the property-driven prefixes, these keywords are fixed and are compared with equals.
     * Any extra text after a keyword makes the field fall through to the later branches.
     */
    public static final String DM_PAGE_BREAK = "pageBreak";
    public static final String DM_PAGE_BREAK_NOT_LAST = "pageBreakNotLast";
    public static final String DM_COLUMN_BREAK = "columnBreak";
    public static final String DM_COLUMN_BREAK_NOT_LAST = "columnBreakNotLast";
    public static final String NO_TABLE_ROW_ALTERNATE = "noTableRowAlternate";
    public static final String DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX =
            DMProperties.getString("lanrarix.analyzer.field.templateHtmlInjectLookup.prefix");
    public static final String DM_BARCODE_FIELD = DMProperties.getString("lanrarix.analyzer.field.barcode.prefix");
    /**
     * After this prefix the text must be empty, one of the three options below, or start with
     * newFile and a colon. parseCoordinatorField rejects anything else.
     */
    public static final String DM_COORDINATOR_FIELD = "coordinator:";
    public static final String DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE = "padToEvenPage";
    public static final String DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE = "padToOddPage";
    public static final String DM_COORDINATOR_PARAM_NEW_FILE = "newFile";
    public static final String DM_QRCODE_FIELD = DMProperties.getString("lanrarix.analyzer.field.qrcode.prefix");
    public static final String DM_DUMP_FIELD = DMProperties.getString("lanrarix.analyzer.field.dump.prefix");

    /**
     * Inclusive bounds for the N of a :stepN directive, defaulting to 1 and 200000 when the
     * properties are not set. parseNameTerm rejects a step size outside them.
     */
    private static final int DM_REPEAT_STEP_SIZE_MIN = DMProperties.getInt("lanrarix.analyzer.repeating.stepSize.min", 1);
    private static final int DM_REPEAT_STEP_SIZE_MAX = DMProperties.getInt("lanrarix.analyzer.repeating.stepSize.max", 200000);

    /**
     * A term such as items:step3down is read as the suffix at the first :step, then a step size of
     * 3, then the trailing down, which sets step-down.
     */
    private static final String DM_STEP_DIRECTIVE_SUFFIX = ":step";
    private static final String DM_STEPDOWN_DIRECTIVE_SUFFIX = "down";

    /**
     * Only these three keys are recognised inside a {key=value,...} qualifier block. Any other key
     * is a parse error.
     */
    private static final String FIELD_CONTROL_SECTION_OVERRIDE = "section";
    private static final String FIELD_CONTROL_RENDERER = "renderer";
    private static final String FIELD_CONTROL_ID = "id";
    /**
     * A name starting with this text is treated like one starting with $, as a variable lookup.
     * The prefix is stripped the same way to get the bare name.
     */
    private static final String ALT_VAR_PREFIX = "var_";

    /**
     * Both are matched with equals, so the whole field text must be exactly the keyword.
     */
    private static final String DM_LIST_CONTINUE = DMProperties.getString("lanrarix.analyzer.field.listContinue");
    private static final String DM_LIST_RESET = DMProperties.getString("lanrarix.analyzer.field.listReset");

    /**
     * Smart single quote characters inserted by word processors
     */
    public static final char CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE = '\u2018';
    public static final char CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE = '\u2019';

    public static final char CHAR_DODGY_WORD_DOUBLE_OPEN_QUOTE = '\u201C';
    public static final char CHAR_DODGY_WORD_DOUBLE_CLOSE_QUOTE = '\u201D';

    /**
     * Long hyphens are replaced with '-' in name terms when hyphens are allowed in field names
     */
    public static final char CHAR_DODGY_WORD_LONG_HYPHEN = '\u2013';
    public static final char CHAR_OTHER_DODGY_WORD_LONG_HYPHEN = '\u2014';

    /**
     * A local alias, so that barcode and QR code parsing and their usage messages share the
     * separator defined by BarcodeInfoFactory.
     */
    private static final String BARCODE_SETTING_SEPARATOR = BarcodeInfoFactory.BARCODE_SETTING_SEPARATOR;

    /**
     * Parses the passed arg as a field
     * @param fieldText the text to be parsed as a field
     * @return a field instance it is parsed OK
     * @throws TemplateParseException if the field is not well formed
     */
    public static ParsedField parse(String fieldText) throws TemplateParseException {
        // Parses outside a list context, so a range covering several values is rejected in data
        // lookup fields.
        return parse(fieldText, false);
    }

    /**
     * Parses the passed arg as a field
     * @param fieldText the text to be parsed as a field
     * @param inListContext true in a list context
     * @return a field instance it is parsed OK
     * @throws TemplateParseException if the field is not well formed
     */
    public static ParsedField parse(String fieldText, boolean inListContext) throws TemplateParseException {
        // decode any XML entities in the field text
        fieldText = XMLUtilities.decode(fieldText);

        // smart single quotes are treated as plain single quotes
        fieldText = fieldText.replace(CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE, '\'');
        // Only single quotes are normalised here. Curly double quotes pass through unchanged.
        fieldText = fieldText.replace(CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE, '\'');

        ParsedField field = null;

        // Empty text is kept as a field of no interest, and validateCompleteField returns at once
        // for such a field.
        if (StringUtilities.isEmpty(fieldText)) {
            field = new ParsedField(ParsedField.FieldType.OF_NO_INTEREST, fieldText);
        } else if (fieldText.charAt(0) == '{') {
            // A leading { makes the whole field an expression. This is tested before any prefix,
            // so text that starts with a brace is never compared with the prefixes.
            field = parseExpressionField(fieldText);
        } else if (fieldText.startsWith(DM_REPEATING_SECTION_START_PREFIX)) {
            // Repeating sections take only a name, never a {expression}, and the final term may
            // carry a :stepN directive.
            String fieldTextSansPrefix = fieldText.substring(DM_REPEATING_SECTION_START_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.REPEATING_SECTION_START, fieldText, fieldTextSansPrefix);
            field.setTerms(parseName(fieldTextSansPrefix, false, true));
        } else if (fieldText.startsWith(DM_CONDITIONAL_SECTION_START_PREFIX)) {
            String sectionName = fieldText.substring(DM_CONDITIONAL_SECTION_START_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.CONDITIONAL_SECTION_START, fieldText, sectionName);
            // Conditional starts accept either a name or a {expression}. A :stepN directive is
            // rejected here.
            parseNameOrExpr(sectionName, field, false, false);

        } else if (fieldText.startsWith(DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX)) {
            // The first startsWith match wins, so if one prefix begins with another, the longer
            // one must be tested first; that is why the ELSECS prefix comes before the ELSE
            // prefix.
            String sectionName = fieldText.substring(DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.CONDITIONAL_SECTION_ELSECS_START, fieldText, sectionName);
            parseNameOrExpr(sectionName, field, false, false);

        } else if (fieldText.startsWith(DM_CONDITIONAL_SECTION_ELSE_START_PREFIX)) {
            String sectionName = fieldText.substring(DM_CONDITIONAL_SECTION_ELSE_START_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.CONDITIONAL_SECTION_ELSE_START, fieldText, sectionName);
            parseNameOrExpr(sectionName, field, false, false);

        } else if (fieldText.startsWith(DM_SECTION_END_PREFIX)) {
            String sectionName = fieldText.substring(DM_SECTION_END_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.SECTION_END, fieldText, sectionName);
            // A section end may be blank. In that case no terms are set and validateCompleteField
            // lets it through. A named end may repeat the :stepN of its start.
            parseNameOrExpr(sectionName, field, false, true);

        } else if (fieldText.startsWith(DM_REPEATING_ROW_START_PREFIX)) {
            String sectionName = fieldText.substring(DM_REPEATING_ROW_START_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.REPEATING_TABLE_ROW_START, fieldText, sectionName);
            field.setTerms(parseName(sectionName, false, true));

        } else if (fieldText.startsWith(DM_CONDITIONAL_ROW_START_PREFIX)) {
            String sectionName = fieldText.substring(DM_CONDITIONAL_ROW_START_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.CONDITIONAL_TABLE_ROW_START, fieldText, sectionName);
            parseNameOrExpr(sectionName, field, false, false);

        } else if (fieldText.startsWith(DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX)) {
            String sectionName = fieldText.substring(DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END, fieldText, sectionName);
            // Like a section end, a named row end repeats the start row's name, :stepN included.
            parseNameOrExpr(sectionName, field, false, true);

        } else if (fieldText.startsWith(DM_CONDITIONAL_COLUMN_PREFIX)) {
            String sectionName = fieldText.substring(DM_CONDITIONAL_COLUMN_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.CONDITIONAL_COLUMN, fieldText, sectionName);
            parseNameOrExpr(sectionName, field, false, false);
        } else if (isSetVariableField(fieldText)) {
            // Checked before the plain $ branch because a set-variable field such as $total=price
            // also starts with $.
            field = parseSetVariableField(fieldText);
            // Runs after parsing because it needs the variable name and the terms that
            // parseSetVariableField stored.
            validateSetVariableField(field, fieldText);
        } else if (fieldText.startsWith("$") ||
                   // legacy form
                   fieldText.startsWith(ALT_VAR_PREFIX)) {
            // $name or var_name reads a variable. Qualifiers in braces are allowed, and the
            // paragraph is never stripped.
            field = parseLookupField(fieldText, ParsedField.FieldType.GET_VARIABLE, ParsedField.StripParagraphMode.STRIP_NEVER);
            validateLookupField(field, fieldText, inListContext);
        } else if (fieldText.startsWith(DM_HYPERLINK_FIELD_PREFIX) || fieldText.startsWith(DM_HYPERLINK_FIELD_PREFIX_LEGACY)) {
            // Strips whichever hyperlink prefix matched. The current prefix wins if both would
            // match.
            String prefix = fieldText.startsWith(DM_HYPERLINK_FIELD_PREFIX) ? DM_HYPERLINK_FIELD_PREFIX : DM_HYPERLINK_FIELD_PREFIX_LEGACY;
            String sectionName = fieldText.substring(prefix.length());
            field = new ParsedField(ParsedField.FieldType.HYPERLINK, fieldText, sectionName);
            parseNameOrExpr(sectionName, field, false, false);
            // Validated against the name without its prefix. In a list context, ranges covering
            // several values are allowed.
            validateLookupField(field, sectionName, inListContext);
        } else if (fieldText.startsWith(DM_TEMPLATE_REF_PREFIX)) {
            String templateName = fieldText.substring(DM_TEMPLATE_REF_PREFIX.length());
            // Template references get no terms. validateCompleteField checks the text after the
            // prefix with validatePathForm instead, so that text is not split on dots or checked
            // for leading letters.
            field = new ParsedField(ParsedField.FieldType.TEMPLATE_REF, fieldText, templateName);
            // No terms are set for a template reference, so this check has nothing to count.
            validateLookupField(field, templateName, inListContext);
        } else if (fieldText.startsWith(DM_TEMPLATE_REFLOOKUP_PREFIX)) {
            String templateLookupName = fieldText.substring(DM_TEMPLATE_REFLOOKUP_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.TEMPLATE_LOOKUP_REF, fieldText, templateLookupName);
            parseNameOrExpr(templateLookupName, field, false, false);
            validateLookupField(field, templateLookupName, inListContext);
        } else if (fieldText.equals(DM_PAGE_BREAK)) {
            // The break and alternate-row keywords must match the whole field text exactly.
            field = new ParsedField(ParsedField.FieldType.BREAK_PAGE, fieldText);
        } else if (fieldText.equals(DM_PAGE_BREAK_NOT_LAST)) {
            field = new ParsedField(ParsedField.FieldType.BREAK_PAGE_NOT_LAST, fieldText);
        } else if (fieldText.equals(DM_COLUMN_BREAK)) {
            field = new ParsedField(ParsedField.FieldType.BREAK_COLUMN, fieldText);
        } else if (fieldText.equals(DM_COLUMN_BREAK_NOT_LAST)) {
            field = new ParsedField(ParsedField.FieldType.BREAK_COLUMN_NOT_LAST, fieldText);
        } else if (fieldText.equals(NO_TABLE_ROW_ALTERNATE)) {
            field = new ParsedField(ParsedField.FieldType.NO_TABLE_ROW_ALTERNATE, fieldText);
        } else if (fieldText.startsWith(DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX)) {
            String htmlLookupName = fieldText.substring(DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX.length());
            field = new ParsedField(ParsedField.FieldType.HTML_INJECT_LOOKUP_REF, fieldText, htmlLookupName);
            parseNameOrExpr(htmlLookupName, field, false, false);
            validateLookupField(field, htmlLookupName, inListContext);
        } else if (fieldText.startsWith(DM_BARCODE_FIELD)) {
            // The lookup name is everything before the first colon, and barcodeDetails is the rest
            // with one leading separator removed. If no separator is present, the name is the
            // whole text and barcodeDetails is empty, which parseBarcodeField rejects.
            String barcodeDetails = fieldText.substring(DM_BARCODE_FIELD.length()); // includes settings
            String barcodeLookupName = barcodeDetails; // only the name or name:expression
            if (barcodeLookupName.indexOf(BARCODE_SETTING_SEPARATOR) != -1) {
                barcodeLookupName = barcodeLookupName.substring(0, barcodeLookupName.indexOf(':'));
            }
            barcodeDetails = barcodeDetails.substring(barcodeLookupName.length());
            if (barcodeDetails.startsWith(BARCODE_SETTING_SEPARATOR)) {
                barcodeDetails = barcodeDetails.substring(BARCODE_SETTING_SEPARATOR.length());
            }
            // The settings, not the lookup name, are stored as the text without the prefix, and
            // that is what parseBarcodeField reads later.
            field = new ParsedField(ParsedField.FieldType.BARCODE_FIELD, fieldText, barcodeDetails);
            parseNameOrExpr(barcodeLookupName, field, false, false);
            parseBarcodeField(field);
        } else if (fieldText.startsWith(DM_QRCODE_FIELD)) {
            // QR fields split the name and settings the same way as barcode fields. The type is
            // fixed to QR code, and here an empty lookup name is the error case instead of empty
            // settings.
            String barcodeDetails = fieldText.substring(DM_QRCODE_FIELD.length()); // includes settings
            String barcodeLookupName = barcodeDetails; // only the name or name:expression
            if (barcodeLookupName.indexOf(BARCODE_SETTING_SEPARATOR) != -1) {
                barcodeLookupName = barcodeLookupName.substring(0, barcodeLookupName.indexOf(':'));
            }
            barcodeDetails = barcodeDetails.substring(barcodeLookupName.length());
            if (barcodeDetails.startsWith(BARCODE_SETTING_SEPARATOR)) {
                barcodeDetails = barcodeDetails.substring(BARCODE_SETTING_SEPARATOR.length());
            }
            field = new ParsedField(ParsedField.FieldType.BARCODE_FIELD, fieldText, barcodeDetails);
            parseNameOrExpr(barcodeLookupName, field, false, false);
            parseQRcodeField(field, barcodeLookupName);
        } else if (fieldText.startsWith(DM_DUMP_FIELD)) {
            // Dump fields are parsed as lookups of the text after the prefix, with the paragraph
            // never stripped.
            String dumpSource = fieldText.substring(DM_DUMP_FIELD.length());
            field = parseLookupField(dumpSource, ParsedField.FieldType.DUMP_FIELD, ParsedField.StripParagraphMode.STRIP_NEVER);
            validateLookupField(field, dumpSource, inListContext);
        } else if (fieldText.startsWith(ODFHandlerObfImpl.DM_PREFIX_STRIP_PARA_IF_BLANK)) {
            fieldText = fieldText.substring(ODFHandlerObfImpl.DM_PREFIX_STRIP_PARA_IF_BLANK.length());
            field = parseLookupField(fieldText, ParsedField.FieldType.GET_DATA, ParsedField.StripParagraphMode.STRIP_IF_BLANK);
            validateLookupField(field, fieldText, inListContext);
        } else if (fieldText.equals(DM_LIST_CONTINUE)) {
            field = new ParsedField(ParsedField.FieldType.LIST_CONTINUE, fieldText);
        } else if (fieldText.equals(DM_LIST_RESET)) {
            field = new ParsedField(ParsedField.FieldType.LIST_RESET, fieldText);
        } else if (fieldText.startsWith(DM_COORDINATOR_FIELD)) {
            String coordinatorSettings = fieldText.substring(DM_COORDINATOR_FIELD.length()); // includes settings
            field = new ParsedField(ParsedField.FieldType.COORDINATOR_FIELD, fieldText, coordinatorSettings);
            parseCoordinatorField(field);
        } else if (fieldText.startsWith(ODFHandlerObfImpl.DM_PREFIX)) {

            // Unlike the strip-if-blank branch, the prefix is not removed here. The whole text,
            // prefix included, goes to parseLookupField.
            field = parseLookupField(fieldText, ParsedField.FieldType.GET_DATA, ParsedField.StripParagraphMode.STRIP_NEVER);
            validateLookupField(field, fieldText, inListContext);
        } else {
            // not a recognised field
            field = new ParsedField(ParsedField.FieldType.OF_NO_INTEREST, fieldText);
        }

        // Every branch ends here. This is where ranges spanning several values are rejected, and
        // where fields left with no name are rejected unless their type needs none.
        validateCompleteField(field, fieldText, inListContext);
        return field;
    }

    /**
     * Checks the field arg for the required characteristics of being a set variable field
     * Also gets called from others
     * @param fieldName
     * @return boolean
     */
    public static boolean isSetVariableField(String fieldName) {
        // In $a=b{x} the = at index 2 comes before the brace at index 4, so it is a set-variable
        // field. In ${x=1} the brace at index 1 comes first, so it is not, and parse treats it as
        // a variable lookup.
        int firstEqualsIdx = fieldName.indexOf('=');
        int firstOpenBraceIdx = fieldName.indexOf('{');
        boolean hasEqualsBeforeBrace = (firstEqualsIdx != -1) && ((firstOpenBraceIdx == -1) || (firstOpenBraceIdx > firstEqualsIdx));
        return fieldName.startsWith("$") && hasEqualsBeforeBrace;
    }

    /**
     * Checks the field arg for the required characteristics of being a barcode field. Also gets called from others
     * @param fieldName
     * @return boolean
     */
    public static boolean isBarcodeField(String fieldName) {
        return fieldName.startsWith(FieldParser.DM_BARCODE_FIELD);
    }

    /**
     * Mirrors isBarcodeField for the QR code prefix. It is a plain startsWith test with no further
     * parsing.
     */
    public static boolean isQRCodeField(String fieldName) {
        return fieldName.startsWith(FieldParser.DM_QRCODE_FIELD);
    }

    /**
     * Builds a lookup field from text of the form name or name{key=value,...}. Terms are parsed
     * with no literals and no :stepN. When the name starts with $ or var_, the first term's lookup
     * name becomes the variable name. The ParsedField keeps the original text, brackets included.
     */
    private static ParsedField parseLookupField(
            String origFieldText,
            ParsedField.FieldType type,
            ParsedField.StripParagraphMode stripParaMode
    ) throws TemplateParseException  {
        String fieldText = origFieldText;
        // With bracketing enabled, a leading [ marks a bracketed name. FieldParserCommon.unbracket
        // turns it back into plain text before the name is split.
        if (FieldParserCommon.isFieldNameBracketingEnabled() && origFieldText.startsWith("[")) {
            fieldText = FieldParserCommon.unbracket(origFieldText);
        }

        // Only the first { starts the qualifiers. For data.name{id=x} the name is data.name and
        // {id=x} goes to parseFieldQualifiers.
        int qualifierStartIdx = fieldText.indexOf('{');
        String nameText = fieldText;
        ParsedField.FieldQualifiers qualifiers = null;
        if (qualifierStartIdx != -1) {
            nameText = fieldText.substring(0, qualifierStartIdx);
            String qualifierText = fieldText.substring(qualifierStartIdx);

            qualifiers = parseFieldQualifiers(qualifierText, fieldText);
        }

        // Looks only at the name part, so a $ inside the qualifier block does not make the field a
        // variable.
        boolean isVariable = nameText.startsWith("$") || nameText.startsWith(ALT_VAR_PREFIX);

        ParsedField field = new ParsedField(type, origFieldText);
        field.setQualifiers(qualifiers);
        field.setTerms(parseName(nameText, false, false));
        field.setStripParagraphMode(stripParaMode);

        if (isVariable) {
            // parseName returns at least one term or throws, so terms[0] always exists here.
            ParsedField.NameTerm[] terms = field.getTerms();
            // the variable name is taken from the first term
            field.setVariableName(terms[0].getLookupName());
        }

        return field;
    }

    /**
     * Sets either an expression or name terms on the given field, and returns that same field.
     * Blank input sets neither, so validateCompleteField decides whether the field type may have
     * no name. A leading { requires a trailing }, and the text between them goes to
     * parseExpression.
     */
    private static ParsedField parseNameOrExpr(
            String nameOrExpr,
            ParsedField field,
            boolean allowLiteralsInField,
            boolean allowStep
    ) throws TemplateParseException {
        // trim the whitespace
        nameOrExpr = nameOrExpr.trim();

        if (!"".equals(nameOrExpr)) {

            if (nameOrExpr.charAt(0) == '{') {
                // this is an expression form
                if (nameOrExpr.charAt(nameOrExpr.length() - 1) != '}') {
                    throw new TemplateParseException("Field \"" + nameOrExpr + "\" is missing the '}' character to complete the expression.",
                            new String[] { "Make sure your field has no spaces." });
                }

                String expr = nameOrExpr.substring(1, nameOrExpr.length() - 1);
                field.setExpression(parseExpression(expr, nameOrExpr));
            } else {
                // this is a name form
                field.setTerms(parseName(nameOrExpr, allowLiteralsInField, allowStep));
            }
        }

        return field;
    }

    /**
     * Precondition: isSetVariableField has accepted the text, so it starts with $ and contains =.
     * For $total = price.amount the variable name is total, and price.amount is parsed as a name
     * with literals allowed, so $x='a' and $x=5 are also valid.
     */
    private static ParsedField parseSetVariableField(String fieldText) throws TemplateParseException {
        fieldText = fieldText.trim();

        int equalsIdx = fieldText.indexOf('=');
        ParsedField field = new ParsedField(ParsedField.FieldType.SET_VARIABLE, fieldText);

        // everything in between the leading $ and = is assumed the variable name
        String variableName = fieldText.substring(1, equalsIdx).trim();
        field.setVariableName(variableName);

        // The text was trimmed first, so $x= and $x=  (trailing spaces) both end with the = and
        // fail here.
        if (equalsIdx == (fieldText.length() - 1)) {
            throw new TemplateParseException("Field \"" + fieldText + "\" must have a name or expression immediately following the = symbol.",
                    new String[] { "Make sure your field has no spaces." });
        }
        String postEquals = fieldText.substring(equalsIdx + 1).trim();
        parseNameOrExpr(postEquals, field, true, false);

        return field;
    }

    /**
     * Precondition: the text starts with {, which parse checks. For {a + b} the braces are
     * stripped and a + b goes to parseExpression. A missing closing brace fails before any
     * expression parsing.
     */
    private static ParsedField parseExpressionField(String fieldText) throws TemplateParseException {
        fieldText = fieldText.trim();

        if (fieldText.charAt(fieldText.length() - 1) != '}') {
            throw new TemplateParseException("Field \"" + fieldText + "\" is missing the closing } character.");
        }

        String expressionStr = fieldText.substring(1, fieldText.length() - 1);
        ParsedField.Expression expression = parseExpression(expressionStr, fieldText);

        ParsedField field = new ParsedField(ParsedField.FieldType.EXPRESSION_FIELD, fieldText);
        field.setExpression(expression);

        return field;
    }

    /**
     * Parses the passed name into its component terms and returns a representation of the name
     * @param name
     * @param allowLiterals true if literal values are allowed
     * @param allowStep true if the :stepN directive is allowed, as in on repeating fields, false otherwise, whence an error
     * @return ParsedField.NameTerm[]
     */
    private static ParsedField.NameTerm[] parseName(String name, boolean allowLiterals, boolean allowStep)
        throws TemplateParseException {
        // A null or blank name fails with Invalid empty field, so callers never receive an empty
        // term array.
        if ((name != null) && !"".equals(name.trim())) {
            name = name.trim();


            // handle name bracketing if there are any
            if (FieldParserCommon.isFieldNameBracketingEnabled() && name.startsWith("[")) {
                name = FieldParserCommon.unbracket(name);
            }

            // Checked after unbracketing, so a.b. fails here with a specific message rather than
            // later as an empty term.
            if ((name.charAt(0) == '.') || (name.charAt(name.length() - 1) == '.')) {
                throw new TemplateParseException("Field \"" + name + "\" cannot start or end with a . (period)",
                        new String[] { "Make sure your field has no spaces." });
            }

            // find the tokens (dots that are not inside single quotes)
            List rawTerms = splitNameTerm(name);

            ArrayList terms = new ArrayList();

            for (Iterator it = rawTerms.iterator(); it.hasNext();) {
                String nextTerm = (String) it.next();

                // step designator is only allowed in the final term
                boolean allowStepAndFinalTerm = allowStep && (!it.hasNext());
                // For a.b:step2 only b may carry the step. a:step2.b fails because a is not the
                // final term.
                terms.add(parseNameTerm(nextTerm, name, allowLiterals, allowStepAndFinalTerm));
            }

            ParsedField.NameTerm[] termArray = new ParsedField.NameTerm[terms.size()];
            terms.toArray(termArray);

            return termArray;
        } else {
            throw new TemplateParseException("Invalid empty field", new String[] { "Make sure your field has no spaces." });
        }
    }

    /**
     * Returns the raw dotted pieces of a name. A token that follows a whole number is glued back
     * onto it, so a.1.5 gives a and 1.5. Because each glued token is tested again, 1.2.3 stays a
     * single piece.
     */
    private static List splitNameTerm(String term) {
        ArrayList rawTerms = new ArrayList();

        // A name wrapped in single quotes, curly forms included, is never split, so 'a.b' stays
        // one piece.
        if ((term.length() >= 2) && isSingleQuote(term.charAt(0)) && isSingleQuote(term.charAt(term.length() - 1))) {
            // a complete quoted string - always one element
            rawTerms.add(term);

            return rawTerms;
        } else {
            // find the tokens (dots that are not inside single quotes)
            StringUtilities.StringToken[] tokens = StringUtilities.tokenizeQuoteAware(term, ".");

            boolean lastTokenWasLongValue = false;

            // lastTokenWasLongValue carries over from the previous token, which lets 1.5 be
            // rebuilt from the two tokens 1 and 5.
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].text;

                if (lastTokenWasLongValue) {
                    // a token following a whole number is joined back onto it so that
                    // unquoted decimal values such as 1.5 stay a single term
                    rawTerms.set(rawTerms.size() - 1, rawTerms.get(rawTerms.size() - 1) + "." + token);
                } else {
                    rawTerms.add(token);
                }

                lastTokenWasLongValue = isLong(token);
            }

            return rawTerms;
        }
    }

    /**
     * True when the text parses as a Java long, so 12 and -3 count, while 1.5 and the empty string
     * do not.
     */
    private static boolean isLong(String val) {
        try {
            new Long(val);
            return true;
        } catch (NumberFormatException e) {      // NOPMDT
            return false;
        }
    }

    /**
     * Reads one dotted term in three passes. First the leading name, number or quoted literal;
     * then an optional (...) method call or [...] range; then an optional :stepN. The NameTerm
     * records the bare name, variable flag, literal value, method parameters, range and step.
     * fieldText is used only in messages and nested parsers.
     */
    private static ParsedField.NameTerm parseNameTerm(String term, String fieldText, boolean allowLiterals, boolean allowStep)
            throws TemplateParseException {
        int len = term.length();
        // An empty term comes from two dots in a row, as in a..b.
        if (len < 1) {
            throw new TemplateParseException("Field contains an empty term (two '.' characters).",
                    new String[] { "Make sure your field has no spaces." });
        }

        if ((len == 1) && (term.charAt(0) == '$')) {
            throw new TemplateParseException("Field term cannot contain only \"$\"", new String[] { "Make sure your field has no spaces." });
        }

        // Quick Check for the :step indicator. This is the stepN form to indicate the size of the step of the repeats.
        int stepStartIdx = term.indexOf(DM_STEP_DIRECTIVE_SUFFIX);
        // The directive runs from the first :step to the end of the term, so items:step2down gives
        // :step2down.
        String stepDirective = (stepStartIdx == -1) ? null : term.substring(stepStartIdx).trim();

        // $ and var_ both mark a variable. A leading single quote, including the curly forms,
        // opens a quoted literal.
        boolean isVarLookup = (term.charAt(0) == '$') || term.startsWith(ALT_VAR_PREFIX);
        boolean openQuote = isSingleQuote(term.charAt(0));

        // The whole term must parse as a long or a double to count as numeric. 12, 1.5 and 1e3 do;
        // 12abc does not.
        Number numericValue = getNumericValue(term);
        boolean numeric = (numericValue != null);

        boolean leadingAlpha = Character.isLetter(term.charAt(0));
        // With literals allowed, a term may also start with a number or a quote. Otherwise only a
        // letter or a variable marker is accepted, so 2x and 'a' are rejected in lookups.
        if (allowLiterals) {
            if (!(isVarLookup || leadingAlpha || numeric || openQuote)) {
                throw new TemplateParseException("Field term \"" + term + "\" must start with a letter or digit, $ or ' (quote)",
                        new String[] { "Make sure your field has no spaces." });
            }
        } else if (!(isVarLookup || leadingAlpha)) {
            throw new TemplateParseException("Field term \"" + term + "\" must start with an Alphabetic letter or $",
                    new String[] { "Make sure your field has no spaces." });
        }

        // currentIdx ends at the first character that cannot belong to the term, and the later
        // passes start from there. For price('x') it stops at the bracket.
        int currentIdx = 1; // already addressed the first character
        while ((currentIdx < len)) {
            char ch = term.charAt(currentIdx);
            // Quoted text ends only at ' or the curly closing quote. Numbers may contain digits,
            // '.', e, E and hyphens. A name hyphen is allowed only when it is not the last
            // character and FieldParserCommon permits hyphens; otherwise it throws.
            if (openQuote) {
                // inside quotes everything up to the closing quote is taken
                if ((ch == '\'') || (ch == '\u2019')) {
                    break;
                }
            } else if (numeric) {
                if ((!Character.isDigit(ch)) && (ch != '.') && (!FieldParserCommon.isHyphen(ch)) && (ch != 'e') && (ch != 'E')) {
                    break;
                }
            } else if (FieldParserCommon.isHyphen(ch) && currentIdx != len-1) {
                // a hyphen in the middle is OK if the setting is ON
                if (!FieldParserCommon.isFieldNameBracketingHyphenAllowed()) {
                    throw new TemplateParseException("Field term \"" + term + "\" cannot contain a hyphen.",
                            new String[] { "Remove the hyphen from the name.",
                        "Enable hyphens in field names" });
                }
            } else if (!(Character.isLetterOrDigit(ch) || (ch == '_'))) {
                break;
            }
            currentIdx++;
        }

        // long hyphens are treated as plain hyphens when hyphens are allowed
        if (FieldParserCommon.isFieldNameBracketingHyphenAllowed()) {
            // This runs after scanning, so the replacement changes the stored text but not where
            // the name was found to end.
            term = term.replace(CHAR_DODGY_WORD_LONG_HYPHEN, '-').replace(CHAR_OTHER_DODGY_WORD_LONG_HYPHEN, '-');
        }

        // The NameTerm keeps the whole term, suffixes included, while setTerm below receives only
        // the bare name.
        ParsedField.NameTerm nameTerm = new ParsedField.NameTerm(term);

        String nameTermString = null;
        // For 'abc' the bare name is abc. For $x or var_x it is x. For price(...) or rows[0] it is
        // price or rows.
        if (openQuote) {
            nameTermString = term.substring(1, currentIdx);
        } else if (isVarLookup) {
            if (term.startsWith("$")) {
                nameTermString = term.substring(1, currentIdx);
            } else {
                nameTermString = term.substring(ALT_VAR_PREFIX.length(), currentIdx);
            }
        } else {
            nameTermString = term.substring(0, currentIdx);
        }

        nameTerm.setTerm(nameTermString);
        nameTerm.setVariable(isVarLookup);

        // null, true and false become literals even when literals are not allowed, because they
        // start with a letter. A numeric term becomes a literal holding the Long or Double found
        // earlier.
        if (openQuote) {
            nameTerm.setLiteral(true, nameTermString);
        } else if ("null".equals(term)) {
            nameTerm.setLiteral(true, null);
        } else if (term.equals(Boolean.TRUE.toString()) || term.equals(Boolean.FALSE.toString())) {
            nameTerm.setLiteral(true, new Boolean(term));
        } else {
            if (numeric) {
                nameTerm.setLiteral(true, numericValue);
            }
        }

        // For 'abc with no closing quote, the scan reaches the end, so currentIdx equals len. For
        // 12ab, the numeric scan stops at a and leaves characters behind.
        if (openQuote && (currentIdx == len)) { // asked nicely for quote but didnt finish quote
            throw new TemplateParseException("Field term \"" + term + "\" is missing a quote(').", new String[] { "Make sure your field has no spaces." });
        } else if (numeric && (currentIdx < len)) {
            throw new TemplateParseException("Field term \"" + term + "\" starts as numeric but has trailing non-numeric characters.", new String[] { "Make sure your field has no spaces." });
        }

        if (openQuote) {
            // currentIdx was on the closing quote. Stepping past it lets the next loop see what
            // follows the literal.
            currentIdx++; // skip the closing quote
        }

        // deal with further stuff - range and method
        while ((currentIdx < len) && ((stepStartIdx == -1) || (currentIdx < stepStartIdx))) {
            // This loop reads what follows the name, up to any :step. Brackets make a method call,
            // and [ parses a range up to the :step or the end and then stops, so a range must come
            // last. Any other character, or a character left alone at the very end such as in
            // name(, throws.
            char ch = term.charAt(currentIdx);
            if (currentIdx == len - 1) {
                throw new TemplateParseException("Field term \"" + term + "\" terminates with an invalid character: '" + ch + "'", new String[] { "Make sure your field has no spaces." });
            } else if (ch == '(') {
                int closeBracketIdx = term.indexOf(')', currentIdx);

                if (closeBracketIdx == -1) {
                    String possFnName = term.trim().substring(0, currentIdx);

                    throw new TemplateParseException("Field term \"" + term + "\" is missing closing bracket: ')'.",
                            new String[] { "Make sure your field has no spaces.", "Check \"" + possFnName + "\" is correct" });
                }

                nameTerm.setMethodName(true);

                // In name() the close bracket is right after the open one, so no parameters are
                // set. In name('a','b') the text between the brackets goes to tokenizeParams.
                if (currentIdx + 1 < closeBracketIdx) {
                    // there are parameters
                    String[] params = tokenizeParams(term.substring(currentIdx + 1, closeBracketIdx), fieldText);
                    nameTerm.setMethodParams(params);
                }

                currentIdx = closeBracketIdx + 1;
            } else if (ch == '[') {
                if (stepStartIdx == -1) {
                    nameTerm.setRange(parseRangeSpec(term.substring(currentIdx), fieldText));
                } else {
                    nameTerm.setRange(parseRangeSpec(term.substring(currentIdx, stepStartIdx), fieldText));
                }
                break;

            } else {
                throw new TemplateParseException("Field term \"" + term + "\" has an invalid character following the name: '" + ch + "'",
                        new String[] { "Make sure your field has no spaces." });
            }
        }

        // On a repeat item check for step directive :stepN.
        if ((stepStartIdx != -1) && !allowStep) {
            // A :step in a term that does not allow it always fails, even when the loops above
            // stopped before reaching it.
            throw new TemplateParseException("Field term \"" + term + "\" is not allowed to have a step directive.", new String[] {
                    "Remove the :stepN part of the field",
            });
        } else if (allowStep && (stepStartIdx != -1)) {
            // A bare :step or :stepdown carries no number, so each gets a hint showing the
            // expected form.
            if (DM_STEP_DIRECTIVE_SUFFIX.equals(stepDirective)) {
                throw new TemplateParseException("Field term \"" + term + "\" step directive is missing the value.",
                        new String[] { "Add the step size number eg " + DM_STEP_DIRECTIVE_SUFFIX + "2 or " + DM_STEP_DIRECTIVE_SUFFIX + "4" });
            } else if (":stepdown".equals(stepDirective)){// NOPMDT
                throw new TemplateParseException("Field term \"" + term + "\" step directive is missing the value.",
                        new String[] { "Add the step size number eg " + DM_STEP_DIRECTIVE_SUFFIX + "2" + DM_STEPDOWN_DIRECTIVE_SUFFIX + " or " +
                                DM_STEP_DIRECTIVE_SUFFIX + "4" + DM_STEPDOWN_DIRECTIVE_SUFFIX });
            }

            // For :step2down the value is 2down. The down suffix is stripped and sets stepDown,
            // leaving 2 to parse. With the default bounds, :step0 and :step200001 are rejected, as
            // is a non-integer such as :step2x.
            String stepDirectiveValue = stepDirective.substring(DM_STEP_DIRECTIVE_SUFFIX.length());
            boolean stepDown = false;
            if (stepDirectiveValue.endsWith(DM_STEPDOWN_DIRECTIVE_SUFFIX)) {
                stepDown = true;
                stepDirectiveValue = stepDirectiveValue.substring(0, stepDirectiveValue.length() - DM_STEPDOWN_DIRECTIVE_SUFFIX.length());
            }

            try {
                int stepSize = Integer.parseInt(stepDirectiveValue);
                if ((stepSize < DM_REPEAT_STEP_SIZE_MIN) || (stepSize > DM_REPEAT_STEP_SIZE_MAX)) {
                    // Invalid step size
                    String rangeSpec = DM_REPEAT_STEP_SIZE_MIN + "-" + DM_REPEAT_STEP_SIZE_MAX;
                    throw new TemplateParseException("Field term \"" + term + "\" step directive number is invalid:\"", new String[] {
                            "Set the step size to a valid number in the range " + rangeSpec + ". " +
                                    "eg " + DM_STEP_DIRECTIVE_SUFFIX + "2 or " + DM_STEP_DIRECTIVE_SUFFIX + "4"
                    });
                }
                nameTerm.setStepSize(stepSize);
                nameTerm.setStepDown(stepDown);

            } catch (NumberFormatException e) {
                String rangeSpec = DM_REPEAT_STEP_SIZE_MIN + "-" + DM_REPEAT_STEP_SIZE_MAX;
                throw new TemplateParseException("Field term \"" + term + "\" step directive number is invalid:\"", new String[] {
                        "Set the step size to a valid number in the range " + rangeSpec + ". " +
                                "eg " + DM_STEP_DIRECTIVE_SUFFIX + "2 or " + DM_STEP_DIRECTIVE_SUFFIX + "4"
                });
            }
        }

        return nameTerm;
    }

    /**
     * Returns a Long when the text parses as one, otherwise a Double, otherwise null. 5 gives Long
     * 5, 5.0 and 1e3 give Doubles, and blank or null text gives null without attempting either
     * parse.
     */
    private static Number getNumericValue(String data){
        if(data == null || data.trim().equals("")){
            return null;
        }

        try {
            return new Long(data);
        } catch (NumberFormatException e) { // NOPMDT
            try {
                return new Double(data);
            } catch (NumberFormatException e1) {  // NOPMDT
                return null;
            }
        }
    }

    /**
     * Parse qualifiers, which only the top-most name can have.  They dont apply to sub-names as such.
     * @param qualifierText
     * @param fieldText the full un-parsed field
     * @return FieldQualifiers
     * @throws TemplateParseException if there is a parse problem
     */
    private static ParsedField.FieldQualifiers parseFieldQualifiers(String qualifierText, String fieldText) throws TemplateParseException {
        // For {section=s1,renderer=fmt('a')} the braces are stripped and tokenizeQualifiers yields
        // two tokens. section and id store their values as given, while renderer is split into a
        // name and parameters by ParameterizedCall. {} yields no tokens and fails as not well
        // formed, as does text lacking either brace.
        qualifierText = qualifierText.trim();

        ParsedField.FieldQualifiers qualifiers = new ParsedField.FieldQualifiers();

        if (qualifierText.startsWith("{") && qualifierText.endsWith("}")) {
            qualifierText = qualifierText.substring(1, qualifierText.length() - 1);


            // qualifiers are of the form key1=value1,key2=value2 and each key must have a value
            String[] qualifierArray = tokenizeQualifiers(qualifierText, fieldText);

            if (qualifierArray == null) {
                throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                        "Make sure your field has no spaces. ", "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
            } else {
                boolean valueSet = false;
                for (int i = 0; i < qualifierArray.length; i++) {
                    String token = qualifierArray[i];   // in the form key=value
                    if ((token == null) || (token.indexOf('=') == -1)) {
                        throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                                "Make sure your field has no spaces. ",
                                "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
                    }

                    // Splitting on = consumes tokens two at a time. a=b=c=d is read as two
                    // key-value pairs, while a=b=c leaves one token over and fails. A value
                    // containing = is split into further tokens.
                    StringTokenizer kvPairTokens = new StringTokenizer(token, "=");
                    if (kvPairTokens.countTokens() == 0) {
                        throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                                "Make sure your field has no spaces. ",
                                "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
                    }

                    while (kvPairTokens.hasMoreTokens()) {
                        if (kvPairTokens.countTokens() < 2) {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                                    "Make sure your field has no spaces. ",
                                    "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
                        }

                        String key = kvPairTokens.nextToken();
                        String value = kvPairTokens.nextToken();

                        if ((key == null) || (value == null)) {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                                    "Make sure your field has no spaces. ",
                                    "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
                        }

                        key = key.trim();
                        value = value.trim();

                        // Tokens made only of spaces, as in { = }, are rejected once trimmed.
                        if (("".equals(key)) || ("".equals(value))) {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                                    "Make sure your field has no spaces. ",
                                    "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
                        }

                        if (FIELD_CONTROL_SECTION_OVERRIDE.equals(key)) {
                            valueSet = true;
                            qualifiers.setSection(value);
                        } else if (FIELD_CONTROL_RENDERER.equals(key)) {
                            valueSet = true;

                            ParameterizedCall pcall = ParameterizedCall.parseMethodAndParams(value, fieldText, true);
                            qualifiers.setRenderer(pcall.name, pcall.params);
                        } else if (FIELD_CONTROL_ID.equals(key)) {
                            valueSet = true;
                            qualifiers.setId(value);
                        } else {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has an unknown " + "qualifier \"" + key
                                    + "\".", new String[] { "Make sure your field has no spaces. ",
                                    "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
                        }
                    }
                }

                // A null result means no qualifiers. That is the same value parseLookupField
                // passes on when the text has no { at all.
                if (!valueSet) {
                    qualifiers = null;
                }

                return qualifiers;
            }
        } else {
            throw new TemplateParseException("Field \"" + fieldText + "\" has a qualifier " + "that is not well formed.", new String[] {
                    "Make sure your field has no spaces.", "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\"" });
        }
    }

    /**
     * structure could be
     *
     * b = a[0-2,5,8,12-14]
     */
    static ParsedField.RangeSpecifier parseRangeSpec(String spec, String fieldText) throws TemplateParseException {
        // Each comma-separated item becomes a Range holding a start, an end and a best-effort
        // flag. [0-2,5] gives (0,2,false) and (5,5,false). * gives (0,-1,true), F2 gives
        // (0,1,true) and L2 gives (-2,-1,true).
        spec = spec.trim();
        if (spec.startsWith("[") && spec.endsWith("]")) {
            spec = spec.substring(1, spec.length() - 1);

            // [ ] is rejected here. [,] passes this check but yields no tokens, so the specifier
            // is built with a null range array.
            if (spec.trim().length() == 0) {
                throw new TemplateParseException("Field \"" + fieldText + "\" has a blank range " + "specifier.", new String[] {
                        "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
            }

            ArrayList rangeList = new ArrayList();

            StringTokenizer st = new StringTokenizer(spec, ",");
            while (st.hasMoreTokens()) {
                String rangeString = st.nextToken().trim();

                // Any hyphen makes the item a pair of bounds. [-1] splits into an empty start and
                // 1, and fails because the empty start does not parse. [1-2-3] has three parts and
                // fails as not well formed.
                if (rangeString.indexOf('-') != -1) {
                    String[] bounds = rangeString.split("-");

                    if (bounds.length == 2) {
                        String startBoundStr = bounds[0].trim();
                        String endBoundStr = bounds[1].trim();

                        try {
                            // Bounds are read by side. In F-L the F gives 0 and the L gives -1; in
                            // 2-L1 the result is (2,-2,true). Best effort is set when either side
                            // used F or L.
                            RangeElement boundStart = parseRangeElement(startBoundStr, RangeElementType.LEFT_SIDE);
                            RangeElement boundend = parseRangeElement(endBoundStr, RangeElementType.RIGHT_SIDE);

                            rangeList.add(new ParsedField.Range(boundStart.idx, boundend.idx, boundStart.bestEffort || boundend.bestEffort));
                        } catch (NumberFormatException e) {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed: \""
                                    + rangeString + "\"" + " which must be two positive integers.", new String[] {
                                    "Make sure your field has no spaces. ",
                                    "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
                        }
                    } else {
                        throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed.",
                                new String[] { "Make sure your field has no spaces. ",
                                        "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
                    }
                } else if ("*".equals(rangeString)) {
                    rangeList.add(new ParsedField.Range(0, -1, true));
                } else if (rangeString.startsWith("L")) {
                    // this is like F but we measure from the end
                    try {
                        // L0 yields index 0 and is rejected. L3 gives a range from -3 to -1.
                        RangeElement len = parseRangeElement(rangeString, RangeElementType.FULL_RANGE);
                        if (len.idx == 0) {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed: \""
                                    + rangeString + "\" since \"L0\" (zero) is not valid.", new String[] {
                                    "Make sure your field has no spaces. ",
                                    "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
                        } else {
                            rangeList.add(new ParsedField.Range(len.idx, -1, true));
                        }
                    } catch (NumberFormatException e) {
                        throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed: \""
                                + rangeString + "\" since \"L0\" (zero) is not valid.");
                    }
                } else if (rangeString.startsWith("F")) {
                    try {
                        // Fn selects the first n items
                        RangeElement len = parseRangeElement(rangeString, RangeElementType.FULL_RANGE);

                        // Only the exact text F0 is rejected. F3 becomes the range 0 to 2, because
                        // parseRangeElement subtracts one for anything but a left side.
                        if ("F0".equals(rangeString)) {
                            throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed: \""
                                    + rangeString + "\" since \"F0\" (zero) is not valid.", new String[] {
                                    "Make sure your field has no spaces. ",
                                    "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
                        } else {
                            rangeList.add(new ParsedField.Range(0, len.idx, true));
                        }
                    } catch (NumberFormatException e) {
                        throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed: \""
                                + rangeString + "\" since \"L0\" (zero) is not valid.");
                    }
                } else {
                    // A plain integer selects a single item, with start and end equal and no best
                    // effort.
                    int itemIndex;
                    try {
                        itemIndex = Integer.parseInt(rangeString.trim());
                    } catch (NumberFormatException e) {
                        throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed: \""
                                + rangeString + "\" which must start with \"F\", \"L\" or be a postive integer.  ", new String[] {
                                "Make sure your field has no spaces. ",
                                "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
                    }

                    rangeList.add(new ParsedField.Range(itemIndex, itemIndex, false));
                }
            }

            ParsedField.Range[] rangeArray = null;
            if (!rangeList.isEmpty()) {
                rangeArray = new ParsedField.Range[rangeList.size()];
                rangeList.toArray(rangeArray);
            }

            return new ParsedField.RangeSpecifier(spec, rangeArray);
        } else {
            throw new TemplateParseException("Field \"" + fieldText + "\" has a range " + "specifier that is not well formed.", new String[] {
                    "Make sure your field has no spaces. ",
                    "Make sure the range format is of the form " + "\"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \"" });
        }
    }

    /**
     * Decodes entities again, parses the text with the evaluator from LanrarixExpression, and
     * records the name terms of every operand that parses as a name with literals allowed. An
     * EvaluationException from parsing becomes a TemplateParseException, and an empty or blank
     * expression fails before the evaluator is called.
     */
    private static ParsedField.Expression parseExpression(String expressionStr, String fieldText)
            throws TemplateParseException {
        ParsedField.Expression expression = null;
        expressionStr = XMLUtilities.decode(expressionStr);

        if ((expressionStr == null) || "".equals(expressionStr.trim())) {
            throw new TemplateParseException("Field \"" + fieldText + "\" has an empty expression");
        }

        expression = new ParsedField.Expression(expressionStr);
        try {
            Evaluator eval = LanrarixExpression.constructParsingEvaluator();
            eval.parse(expressionStr);

            // collect the name terms referenced by the operands
            Evaluator.LanrarixOperand[] operands = eval.getOperands();
            for (int i = 0; i < operands.length; i++) {
                try {
                    // Operands that fail name parsing, such as operators or text the name rules
                    // reject, are skipped silently, so they add no terms.
                    ParsedField.NameTerm[] terms = parseName(operands[i].getValue(), true, false);
                    expression.addTerms(terms);
                } catch (Exception e) {
                    // operands that do not parse as names are ignored
                }
            }

            return expression;
        } catch (EvaluationException e) {
            throw new TemplateParseException("Expression error for [" + expressionStr + "]:" + e.getMessage());
        }
    }

    /**
     * A fixed set of three side markers used by parseRangeElement. They are compared by identity,
     * because equals is not overridden.
     */
    private static class RangeElementType {
        /**
         * Must stay above the constants. Static fields initialise in textual order, and the
         * constructor needs this set to exist; it throws if a name is registered twice.
         */
        private static final Set REGISTRY = new HashSet();

        public static final RangeElementType LEFT_SIDE = new RangeElementType("lhs");
        public static final RangeElementType RIGHT_SIDE = new RangeElementType("rhs");
        public static final RangeElementType FULL_RANGE = new RangeElementType("full");

        private final String name;

        private RangeElementType(String name) {
            if (REGISTRY.contains(name)) {
                throw new IllegalStateException(name + " is already registered");
            }
            this.name = name;
            REGISTRY.add(this.name);
        }
    }

    /**
     * One parsed bound. idx is the index, negative when counting from the end, and bestEffort
     * marks bounds written with F or L.
     */
    private static class RangeElement {
        int idx;
        boolean bestEffort;

        public RangeElement(int idx, boolean bestEffort) {
            this.idx = idx;
            this.bestEffort = bestEffort;
        }
    }

    /**
     * An element of a range is a number, or F or L optionally followed by a number
     */
    private static RangeElement parseRangeElement(String element, RangeElementType elementType) throws NumberFormatException {
        element = element.trim();
        // F alone is 0 on any side. Fn gives n as a left bound and n-1 otherwise, so F3 is 3 at
        // the start of a pair but 2 at its end or on its own.
        if (element.startsWith("F")) {
            if (element.length() == 1) {
                // get first
                return new RangeElement(0, true);
            } else {
                int num = Integer.parseInt(element.substring(1));

                if (RangeElementType.LEFT_SIDE.equals(elementType)) {
                    return new RangeElement(num, true);
                } else {
                    return new RangeElement(num - 1, true);
                }
            }
        } else if (element.startsWith("L")) {
            // L alone is -1 on every side. Ln gives -n as a left or full bound and -n-1 as a right
            // bound, so L2-L1 becomes -2 to -2.
            if (element.length() == 1) {
                if (RangeElementType.RIGHT_SIDE.equals(elementType)) {
                    return new RangeElement(-1, true); // like * - last one
                } else {
                    return new RangeElement(-1, true); // -1 is last thing
                }
            } else {
                int len = Integer.parseInt(element.substring(1));

                if (RangeElementType.RIGHT_SIDE.equals(elementType)) {
                    return new RangeElement(-len - 1, true);
                } else {
                    return new RangeElement(-len, true);
                }
            }
        } else {
            // Anything else must be a plain int. Otherwise NumberFormatException propagates to
            // parseRangeSpec, which turns it into a TemplateParseException.
            int idx = Integer.parseInt(element);

            return new RangeElement(idx, false);
        }
    }

    /**
     * The third parameter receives parse's inListContext. At most one term may have a range
     * covering several values, and even one is refused unless the field type allows multi ranges
     * or the parse is in a list context. Fields with neither terms nor an expression pass only for
     * the nameless types listed below.
     */
    private static void validateCompleteField(ParsedField field, String fieldText, boolean allowFieldMultiValueRanges)
            throws TemplateParseException {
        // NOOP.  they have no name
        if (field.isOfNoInterest()) {
            return;
        }

        ParsedField.NameTerm[] terms = field.getTerms();

        // Template references skip the term checks because parse never gives them terms.
        if (field.isTemplateRef()) {
            // template references are checked as paths
            validatePathForm(field.getOriginalFieldTextSansPrefix(), fieldText);
        } else if (terms != null) {
            // make sure there is not a multi ranging more than one term, nor that it is any more 
        	// than one in non-merge field terms
            int multiValuedRangeCount = getMultiValuedRangeCount(terms);

            if (multiValuedRangeCount > 1) {
                throw new TemplateParseException("Field \"" + fieldText + "\" has more than one range inside \"[ ]\" covering multiple values. "
                        + "Only one range can be more than a single value.");
            } else if (multiValuedRangeCount > 0  && !field.allowsMultiRanges() && !allowFieldMultiValueRanges) {
                throw new TemplateParseException("Field \"" + fieldText + "\" has a range inside \"[ ]\" covering multiple values. " +
                        "This type of field can only have single-value range fields such as \"[0]\" and \"[F]\".");
            }
        } else {
            // field is not a template reference but has no terms - only expressions and
            // field types that need no name are allowed
            if ((field.getExpression() == null) && !field.isSectionEnd() && !field.isRepeatingOrConditionalTableRowEnd() && !field.isBreakField() &&
                    !field.isNoTableAlternating() && !field.isConditionalSectionElseStart() && !field.isListContinue() && !field.isListReset() && !field.isCoordinator()) {
                throw new TemplateParseException("Field \"" + fieldText + "\" is not complete.", new String[] { "Make sure your field does not contain spaces" });
            }
        }
    }

    /**
     * Rejects a blank reference, and one with a leading or trailing space or tab. Whitespace
     * inside the reference is accepted.
     */
    private static void validatePathForm(String form, String fieldText) throws TemplateParseException {
        if ((form == null) || "".equals(form.trim())) {
            throw new TemplateParseException("Field \"" + fieldText + "\" is not complete.", new String[] { "Make sure your field does not contain spaces" });
        } else {
            if (form.startsWith(" ") || form.endsWith(" ") || form.startsWith("\t") || form.endsWith("\t")) {
                throw new TemplateParseException("Field \"" + fieldText + "\" contains leading or trailing whitespace.", new String[] {
                        "Remove the leading and trailing spaces from the field reference" });
            }
        }
    }

    /**
     * Does nothing in a list context or when the field has no terms. Otherwise any multi-valued
     * range anywhere in the name is an error, so the lookup must resolve to one value.
     */
    private static void validateLookupField(ParsedField field, String fieldText, boolean allowFieldMultiValueRanges)
            throws TemplateParseException {

        if (!allowFieldMultiValueRanges) {

            ParsedField.NameTerm[] terms = field.getTerms();

            if (terms != null) {
                // make sure theres none of the multi ranges in here
                int multiValuedRangeCount = getMultiValuedRangeCount(terms);
                if (multiValuedRangeCount > 0) {
                    throw new TemplateParseException("Field \"" + fieldText + "\" is a data lookup field and has a range inside \"[ ]\" covering multiple values."
                                    + "  A data lookup field can only be a single value.");
                }
            }
        }
    }

    /**
     * Counts the terms whose range reports itself as multi-valued. Terms without a range add
     * nothing.
     */
    private static int getMultiValuedRangeCount(ParsedField.NameTerm[] terms) {
        int multiValuedRangeCount = 0;

        for (int i = 0; i < terms.length; i++) {
            ParsedField.NameTerm term = terms[i];
            if (term.getRange() != null) {
                multiValuedRangeCount += term.getRange().isMultiValued() ? 1 : 0;
            }
        }

        return multiValuedRangeCount;
    }

    /**
     * $a.b=1 fails here because the name a.b contains a period. When the value is a name, its
     * terms may not include a multi-valued range. Expressions are not checked for ranges.
     */
    private static void validateSetVariableField(ParsedField field, String fieldText) throws TemplateParseException {
        String name = field.getVariableName();

        // the name can only contain alpha-numerics and underscore
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && (ch != '_')) {
                throw new TemplateParseException("Field \"" + fieldText + "\" is a set-variable field and can only have a simple name using alpha-numerics "
                        + "and the '_' character");
            }
        }

        // we got this far so the name is OK.  but if it is a range then there is an issue
        int multiValuedRangeCount = 0;
        // An expression value has no name terms to inspect, so the range count stays at zero for
        // it.
        if (!field.isExpression()) {
            multiValuedRangeCount = getMultiValuedRangeCount(field.getTerms());
        }

        if (multiValuedRangeCount > 0) {
            throw new TemplateParseException("Field \"" + fieldText + "\" is a set-variable field and has a range inside \"[ ]\" covering multiple values."
                    + "  A set-variable field can only be a single value.");
        }

    }

    /**
     * @param qualifiers in the form name1=value1,name2=value2...nameN=valueN where commas inside brackets do not separate
     *            qualifiers (nested brackets are not allowed)
     */
    private static String[] tokenizeQualifiers(String qualifiers, String fieldText) throws TemplateParseException {
        // Splits at commas outside round brackets, so section=s1,renderer=fmt('a','b') gives two
        // qualifiers. Nested or unmatched closing brackets throw. A trailing comma adds no empty
        // entry. Empty input returns null, which parseFieldQualifiers reports as not well formed.
        // Only pieces ended by a comma are trimmed here.
        ArrayList qualifierList = new ArrayList();

        int startIdx = 0;
        boolean inParams = false;

        qualifiers = XMLUtilities.decode(qualifiers);
        for (int i = 0; i < qualifiers.length(); i++) {
            char ch = qualifiers.charAt(i);

            if (ch == '(') {
                if (inParams) {
                    // nested brackets are not supported
                    throw new TemplateParseException("Field \"" + fieldText
                            + "\" is not valid - an open bracket '(' was found inside brackets.", new String[] { "Make sure brackets are not nested." });
                } else {
                    inParams = true;
                }
            } else if (ch == ')') {
                if (!inParams) {
                    throw new TemplateParseException("Field \"" + fieldText
                            + "\" is not valid - a close bracket ')' was found with no open bracket.", new String[] {
                            "Make sure brackets are correct." });
                } else {
                    inParams = false;
                }
            } else if (ch == ',' && !inParams) {
                // this is the end of the qualifier
                String qualifier = qualifiers.substring(startIdx, i);
                qualifierList.add(qualifier.trim());
                startIdx = i + 1;
            }
        }

        // tidy up
        if (startIdx < qualifiers.length()) {
            // there is one more bit at the end
            qualifierList.add(qualifiers.substring(startIdx, qualifiers.length()));
        }

        String[] qualifierArray = null;
        if (!qualifierList.isEmpty()) {
            qualifierArray = new String[qualifierList.size()];
            qualifierList.toArray(qualifierArray);
        }

        return qualifierArray;
    }

    /**
     * Params are single-quoted values; only the text inside the quotes is kept
     */
    private static String[] tokenizeParams(String paramString, String fieldText) throws TemplateParseException {
        // Keeps only the text inside single quotes. Anything outside them is dropped, and so is
        // any comma, even inside quotes. For 'a_b','c\_d' the result is a b and c_d. An unclosed
        // quote throws, and input with no quoted values returns null.
        ArrayList paramList = new ArrayList();

        boolean inQuote = false;
        StringBuffer buffer = new StringBuffer();

        if (paramString != null) {
            // XML decode the parameter String
            paramString = XMLUtilities.decode(paramString);

            for (int i = 0; i < paramString.length(); i++) {
                char ch = paramString.charAt(i);

                if (isSingleQuote(ch)) {
                    if (!inQuote) {
                        inQuote = true;
                    } else {
                        // there is a supported escape mechanism:  use \_ inside the param
                        replaceUnderscores(buffer);
                        paramList.add(buffer.toString());
                        buffer.setLength(0);
                        inQuote = false;
                    }
                } else if ((ch != ',') && inQuote)
                {
                    buffer.append(ch);
                }
            }
        }

        if (inQuote) {
            throw new TemplateParseException("Field \"" + fieldText + "\"" + " is not of an acceptable format.  There is an unclosed literal.",
                    new String[] { "Check all the quote (') characters are matched.", "Make sure your field contains no spaces." });
        }

        String[] paramArray = null;
        if (!paramList.isEmpty()) {
            paramArray = new String[paramList.size()];
            paramList.toArray(paramArray);
        }

        return paramArray;
    }

    /**
     * Used wherever a quote may open or close, so ' and both curly forms are interchangeable
     * there.
     */
    private static boolean isSingleQuote(char ch) {
        return (ch == '\'') || (ch == CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE) || (ch == CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE);
    }

    /**
     * An unescaped _ becomes a space, and \_ becomes _, so a_b gives a b and a\_b gives a_b.
     */
    private static void replaceUnderscores(StringBuffer buffer) {
        for (int j = 0; j < buffer.length(); j++) {
            if (buffer.charAt(j) == '_') {
                if ((j > 0) && (buffer.charAt(j - 1) == '\\')) {
                    // escaped underscore so remove the backslash and leave the _
                    buffer.replace(j - 1, j + 1, "_");
                } else {
                    buffer.setCharAt(j, ' ');
                }
            }
        }
    }

    /**
     * Holds a renderer or method name and its parameter list. The outer class reads the private
     * fields directly, which Java permits for nested classes.
     */
    private static class ParameterizedCall {
        // there is a method name and parameters
        private String name;
        private String[] params;

        private ParameterizedCall(String name) {
            this(name, null);
        }

        private ParameterizedCall(String name, String[] params) {
            this.name = name;
            this.params = params;
        }

        /**
         * fmt and fmt() both give the name fmt with null params. fmt('a', 'b_c') gives the params
         * a and b c. Spaces outside quotes are skipped, and any other unquoted character except ,
         * and ) throws. Reading stops at the first unquoted ), and fmt('a',) ends with an empty
         * last parameter.
         */
        public static ParameterizedCall parseMethodAndParams(String value, String fieldText, boolean isForRenderer) throws TemplateParseException {
            if ((value == null) || ("".equals(value.trim()))) {
                throw new TemplateParseException("Field \"" + fieldText + "\"" + " is missing the name of the item to lookup", new String[] {
                        "Make sure your field contains no spaces." });
            }

            value = value.trim();

            // Only the first ( and the first ) are located. The empty-brackets case therefore
            // needs them adjacent, and a missing ) is detected only when ( is present.
            int openBracketIdx = value.indexOf('(');
            int closeBracketIdx = value.indexOf(')');

            if (openBracketIdx == -1) {
                return new ParameterizedCall(value); // there are no params
            } else if (closeBracketIdx == openBracketIdx + 1) {
                // there are no params
                return new ParameterizedCall(value.substring(0, openBracketIdx));
            } else if (closeBracketIdx == -1) {
                throw new TemplateParseException("Field \"" + fieldText + "\"" + " is missing the close bracket.", new String[] {
                        "Make sure your field contains no spaces." });
            } else {
                String methodName = value.substring(0, openBracketIdx);
                // A value such as ('a') with nothing before the bracket has no name and is
                // rejected.
                if ((methodName == null) || "".equals(methodName.trim())) {
                    String isFor = isForRenderer ? "renderer" : "method";
                    throw new TemplateParseException("Field \"" + fieldText + "\""
                            + " is not of an acceptable format.  The " + isFor + " signature "
                            + "must be of the form \"name\", \"name()\" or \"name('param1','param2'...)\".", new String[] {
                            "Make sure your field contains no spaces." });
                } else {
                    String paramString = value.substring(openBracketIdx + 1);

                    ArrayList params = new ArrayList();
                    boolean inQuote = false;
                    StringBuffer buffer = new StringBuffer();

                    for (int i = 0; i < paramString.length(); i++) {
                        char ch = paramString.charAt(i);

                        if (FieldParser.isSingleQuote(ch)) {
                            inQuote = !inQuote;
                        } else if (inQuote) {
                            buffer.append(ch);
                        } else if (ch == ' ') {
                            // unquoted spaces are skipped
                            continue;
                        } else if (ch == ',') {
                            replaceUnderscores(buffer);
                            params.add(buffer.toString());
                            buffer.setLength(0);
                        } else if (ch == ')') {
                            break;
                        } else {
                            String msg = isForRenderer ? "renderer" : "method";
                            throw new TemplateParseException("Field \"" + fieldText + "\"" + " is not of an acceptable format.  Each parameter to a " + msg + " must be in"
                                    + " single quotes (').", new String[] { "Check all the quote (') characters are matched.",
                                    "Make sure your field contains no spaces." });
                        }
                    }

                    if (inQuote) {
                        throw new TemplateParseException("Field \"" + fieldText + "\"" + " is not of an acceptable format.  There is an unclosed literal.",
                                new String[] { "Check all the quote (') characters are matched.", "Make sure your field contains no spaces." });
                    }

                    replaceUnderscores(buffer);
                    params.add(buffer.toString());
                    String[] paramArray = new String[params.size()];
                    params.toArray(paramArray);
                    return new ParameterizedCall(methodName, paramArray);
                }
            }
        }
    }

    private static void parseBarcodeField(ParsedField field) throws TemplateParseException {
        // Note that the field arrives here already stripped of the prefix of its
        // type - the barcode prefix.
        String term = field.getOriginalFieldTextSansPrefix();
        // The text read here is the settings part stored by parse, not the lookup name. A barcode
        // field without settings therefore fails with a usage message built from the current
        // prefix and separator.
        if ("".equals(term.trim())) {
            throw new TemplateParseException("Barcode field format is "
                    + DM_BARCODE_FIELD + "imageRef" + BARCODE_SETTING_SEPARATOR + "type" + BARCODE_SETTING_SEPARATOR + "key=value...",
                    new String[] {"eg. " + DM_BARCODE_FIELD + "barcodeImg1" + BARCODE_SETTING_SEPARATOR + "code39",
                                  "eg. " + DM_BARCODE_FIELD + "barcodeImg1" + BARCODE_SETTING_SEPARATOR
                                  + "code128" + BARCODE_SETTING_SEPARATOR + "dpi=600"
                                  + BARCODE_SETTING_SEPARATOR + "orientation=90"
                                  });
        } else {
            try {
                // BarcodeInfoFactory decides which types and settings are valid. Its
                // BarcodeException message and suggestions are passed on unchanged.
                BarcodeInfo info = BarcodeInfoFactory.generate(term);
                field.setBarcodeInfo(info);
            } catch (BarcodeException e) {
                throw new TemplateParseException(e.getMessage(), e.getSuggestions());
            }
        }
    }

    /**
     * Unlike barcodes, the error case here is an empty lookup name. The settings may be empty, and
     * they are passed with the QR code type to BarcodeInfoFactory.
     */
    private static void parseQRcodeField(ParsedField field, String lookupName) throws TemplateParseException {
        if ("".equals(lookupName)) {
            throw new TemplateParseException("QRcode field format is "
                    + DM_QRCODE_FIELD + "imageRef" + BARCODE_SETTING_SEPARATOR + "key=value...",
                    new String[] { "eg. " + DM_QRCODE_FIELD + "myQrCode1",
                                  "eg. " + DM_QRCODE_FIELD + "myQrCode1"
                                  + BARCODE_SETTING_SEPARATOR + "dpi=300;ec=H"
                    });
        } else {
            // after stripping the prefix the contents are either:
            // key=value;... or
            // variableName:key=value;...

            String valueAndSettings = field.getOriginalFieldTextSansPrefix();
            try {
                BarcodeInfo info = BarcodeInfoFactory.generate(BarcodeType.QR_CODE, valueAndSettings);
                field.setBarcodeInfo(info);
            } catch (BarcodeException e) {
                throw new TemplateParseException(e.getMessage(), e.getSuggestions());
            }
        }
    }

    /**
     * The text is trimmed before comparison, so surrounding spaces are tolerated. Empty text and
     * the three options are accepted. Anything else fails with a message listing the accepted
     * forms.
     */
    private static void parseCoordinatorField(ParsedField field) throws TemplateParseException {

        String term = field.getOriginalFieldTextSansPrefix().trim();

        if ("".equals(term)
                || DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE.equals(term)
                || DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE.equals(term)
                || DM_COORDINATOR_PARAM_NEW_FILE.equals(term)
                // Do not require specific newFile options, so allow any other term that starts with 'newFile:'
                || term.startsWith(DM_COORDINATOR_PARAM_NEW_FILE + ":")
        ) {
           return;  // is OK
        } else {
            throw new TemplateParseException("Coordinator field format is "
                    + DM_COORDINATOR_FIELD + " or "
                    + DM_COORDINATOR_FIELD + "<option>",
                    new String[] {"eg. " + DM_COORDINATOR_FIELD,
                                  "eg. " + DM_COORDINATOR_FIELD + DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE,
                                  "eg. " + DM_COORDINATOR_FIELD + DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE,
                                  "eg. " + DM_COORDINATOR_FIELD + DM_COORDINATOR_PARAM_NEW_FILE
                    });
        }
    }

}
