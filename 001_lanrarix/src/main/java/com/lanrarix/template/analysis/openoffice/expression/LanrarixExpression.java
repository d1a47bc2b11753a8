/*
 * Builds and drives the Evaluator used for template expressions. constructStandardEvaluator
 * registers the built-in functions, each behind an ExpressionFunctionAdapter, plus field-name
 * parsing settings taken from FieldParserCommon. An instance then adds resolvers, so that variable
 * names and function names given to the function resolver are looked up by the populator's
 * processSection against the PopulationContext. Variable values come back quoted unless they are
 * exactly true or false, while dynamic function results are returned unquoted.
 * constructParsingEvaluator swaps in a resolver whose functions all return the same placeholder,
 * so expressions can be evaluated during parsing without a populator.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.template.population.openoffice.ContentStreamPopulatorObfImpl;
import com.lanrarix.template.population.openoffice.PopulationContext;

import java.io.IOException;

import net.sourceforge.jeval.EvaluationException;
import com.lanrarix.template.analysis.jeval.Evaluator;
import com.lanrarix.template.analysis.jeval.FieldParserSettings;
import com.lanrarix.template.analysis.jeval.FunctionResolver;
import net.sourceforge.jeval.VariableResolver;
import com.lanrarix.template.analysis.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import com.lanrarix.template.analysis.jeval.function.FunctionResult;

/**
 * Basic expression evaluator.
 */
public class LanrarixExpression {

    /**
     * Shared by this instance's resolvers and every registered adapter, which read its quote
     * character.
     */
    private final Evaluator evaluator;

    /**
     * Create a new lanrarix expression with the supplied context.
     * 
     * @param pc
     *                the population context
     * @param populator
     *                the populator obfuscation delegate.
     */
    public LanrarixExpression(PopulationContext pc, ContentStreamPopulatorObfImpl populator) {
        // The instance evaluator is always built with forgiving parse mode off.
        evaluator = constructStandardEvaluator(false);
        // Variable lookups go through DMVarResolver, which runs the populator against pc and
        // quotes the result.
        evaluator.setVariableResolver(new DMVarResolver(pc, evaluator, populator));
        // Function names handed to the function resolver become DynamicFunction objects, evaluated
        // by the populator in the same way as variables.
        evaluator.setFunctionResolver(new DynamicFunctionResolver(pc, evaluator, populator));
    }

    /**
     * Create a standard function evaluator with forgiving parse mode off.
     * 
     * The returned evaluator is not setup with a function resolver or variable
     * resolver.
     */
    public static Evaluator constructStandardEvaluator() {
        return constructStandardEvaluator(false);
    }

    /**
     * Create a standard function evaluator.
     * 
     * The returned evaluator is not setup with a function resolver or variable
     * resolver.
     * 
     * @param forgivingParseMode
     *                the value reported by the evaluator's field parser settings
     */
    public static Evaluator constructStandardEvaluator(final boolean forgivingParseMode) {
        // Every built-in function below is wrapped in an ExpressionFunctionAdapter bound to this
        // new evaluator, so argument unquoting uses this evaluator's quote character.
        Evaluator evaluator = new Evaluator();
        evaluator.putFunction(new ExpressionFunctionAdapter(new MapFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new MapiFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new RoundFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new TitleCaseFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new SplitFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new NumFormatFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new DateFormatFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new DateAddFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new DateDiffFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new ToRomanFormatFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new ToAlphaFormatFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new ToAlpha2FormatFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new SentenceCaseFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new IsBlankFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new IfBlankFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new SQuoteFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new ReplaceStringFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new ReplaceFirstFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new OrdinalFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new NumToTextFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new NumToDollarsFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new IsNumberFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new LocaleFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new LocaleInfoFunction(), evaluator));
        evaluator
                .putFunction(new ExpressionFunctionAdapter(new LocaleDatePatternFunction(), evaluator));
        evaluator.putFunction(new ExpressionFunctionAdapter(new CharFunction(), evaluator));

        // jeval config
        evaluator.setFieldParserSettings(new FieldParserSettings() {

            // These callbacks all delegate to static checks in FieldParserCommon, so bracketing
            // and hyphen rules come from there rather than from any state held by the evaluator.
            public String unbracket(String fieldName) {
                return FieldParserCommon.unbracket(fieldName);
            }
            public boolean isHyphenated(String fieldName) {
                // A name counts as hyphenated when indexOfHyphen returns anything but -1.
                return FieldParserCommon.indexOfHyphen(fieldName) != -1;
            }
            public boolean bracketedHyphenatedFieldNameEnabled() {
                return FieldParserCommon.isFieldNameBracketingHyphenAllowed();
            }
            public boolean bracketedFieldNamesEnabled() {
                return FieldParserCommon.isFieldNameBracketingEnabled();
            }
            public boolean forgivingParseMode() {
                // Returns the flag captured from the factory argument, which stays fixed for the
                // evaluator's lifetime.
                return forgivingParseMode;
            }
        });

        return evaluator;
    }

    /**
     * Parsing helper method. Creates an evaluator for use during parsing ---
     * basically one that has the dummy function resolver plugged in.
     * 
     * @return an evaluator
     * @see DummyFunctionResolver
     */
    public static Evaluator constructParsingEvaluator() {
        // Starts from the standard non-forgiving evaluator with all built-ins registered and no
        // variable resolver set.
        Evaluator evaluator = constructStandardEvaluator(false);
        // Replaces dynamic function lookup with DummyFunctionResolver, so resolved functions
        // return a fixed result without needing a PopulationContext or populator.
        evaluator.setFunctionResolver(new DummyFunctionResolver());
        return evaluator;
    }

    /**
     * Evaluate an expression and return a boolean result.
     * 
     * @param expression
     * @return the result
     * @throws TemplateParseException
     *                 if the expression is invalid.
     */
    public boolean evaluateBoolean(String expression) throws TemplateParseException {
        // The expression is first fully evaluated as text, and that text is then interpreted by
        // evaluateBooleanValue.
        String result = evaluate(expression);
        return evaluateBooleanValue(result);
    }

    /**
     * Convert a string result into a boolean. "1.0" and "true" are true.
     * 
     * @param value
     *                the result
     * @return a boolean result.
     */
    public static boolean evaluateBooleanValue(String value) {
        // Boolean.valueOf ignores case and returns false for null, so "TRUE" is true while "1",
        // "1.00" and null are false.
        return "1.0".equals(value) || Boolean.valueOf(value).booleanValue();
    }

    /**
     * Simple evaluation. Will resolve all variable and function expressions within
     * the supplied expression and return the result.
     * 
     * @param expression
     * @return the result
     * @throws TemplateParseException
     */
    public String evaluate(String expression) throws TemplateParseException {
        try {
            return evaluator.evaluate(expression, false, true);
        } catch (EvaluationException e) {
            // Callers see only TemplateParseException, which carries the evaluation error's
            // message but not the exception itself.
            throw new TemplateParseException(e.getMessage());
        }
    }

    /** DynamicFunctionResolver - for user defined functions */
    public static class DynamicFunctionResolver implements FunctionResolver {

        private final PopulationContext pc;
        private final ContentStreamPopulatorObfImpl populator;

        public DynamicFunctionResolver(final PopulationContext pc, Evaluator evaluator,
                ContentStreamPopulatorObfImpl populator) {
            this.pc = pc;
            this.populator = populator;
        }

        public Function resolveFunction(String functionName) throws FunctionException {
            // Any name resolves; a new DynamicFunction is created on each lookup, sharing this
            // resolver's pc and populator.
            return new DynamicFunction(functionName, pc, populator);
        }
    }

    /**
     * Dummy implementation which returns a dummy result. Used during parsing to
     * "evaluate" expressions and return a dummy result that has no impact on
     * possible other results.
     */
    public static class DummyFunctionResolver implements FunctionResolver {

        /**
         * One FunctionResult instance is shared by all dummy functions and returned for every
         * call.
         */
        private static final FunctionResult DUMMY_RESULT = DummyFunctionResolver.getDummyResult();

        public Function resolveFunction(final String functionName) throws FunctionException {

            return new Function() {

                public String getName() {
                    return functionName;
                }

                // Arguments are ignored: f(1) and g("x",2) both give the dummyResult text.
                public FunctionResult execute(Evaluator evaluator, String[] arguments) {
                    return DUMMY_RESULT;
                }
            };
        }

        private static final FunctionResult getDummyResult() {
            return new FunctionResult("dummyResult");
        }
    }

    /**
     * Evaluates a user-defined function by rebuilding its call text and looking it up through the
     * populator as if it were a field key.
     */
    public static class DynamicFunction implements Function {

        private final String functionName;
        private final PopulationContext pc;
        private final ContentStreamPopulatorObfImpl populator;

        public DynamicFunction(String name, PopulationContext pc,
                ContentStreamPopulatorObfImpl populator) {
            this.functionName = name;
            this.pc = pc;
            this.populator = populator;
        }

        public String getName() {
            return functionName;
        }

        public FunctionResult execute(Evaluator evaluator, String[] arguments)
                throws FunctionException {
            try {
                // The arguments are joined with commas and no spaces, e.g. name total with
                // arguments a and 'b' becomes total(a,'b'); a null argument is appended as the
                // text null.
                StringBuffer argString = new StringBuffer();
                for (int i = 0; i < arguments.length; i++) {
                    if (i > 0) {
                        argString.append(",");
                    }
                    argString.append(arguments[i]);
                }
                // The rebuilt call is parsed by FieldParser exactly like a field key; a parse
                // failure surfaces as the FunctionException from getNameTermsFromKey, which the
                // IOException catch does not handle.
                ParsedField.NameTerm[] nameTerms = LanrarixExpression.getNameTermsFromKey(
                        functionName + "(" + argString.toString() + ")").getTerms();
                // processSection is called with the same fixed arguments as in DMVarResolver, so
                // functions and variables are resolved through one path.
                Object rawVal = populator.processSection(false, null, nameTerms, pc,
                        populator.activityLookupString, 0, null);

                // A null raw value stays null; anything else becomes its String.valueOf text, and
                // unlike variable values the result is not quoted.
                String niceResult = null;
                if (rawVal != null) {
                    niceResult = String.valueOf(rawVal);
                }
                return new FunctionResult(niceResult);
            } catch (IOException e) {
                // IOException from the populator is wrapped, with its cause, in FunctionException.
                throw new FunctionException(e);
            }
        }
    }

    /**
     * Resolves a variable name in an expression to the populator's value for that field, quoted
     * for the Evaluator.
     */
    private static class DMVarResolver implements VariableResolver {

        private final PopulationContext pc;
        private final ContentStreamPopulatorObfImpl populator;
        private final Evaluator evaluator;

        public DMVarResolver(PopulationContext pc, Evaluator evaluator,
                ContentStreamPopulatorObfImpl populator) {
            this.pc = pc;
            this.evaluator = evaluator;
            this.populator = populator;
        }

        public String resolveVariable(String lookupKey) throws FunctionException {

            // Parsing happens outside the try, so a malformed key raises the FunctionException
            // from getNameTermsFromKey directly.
            ParsedField.NameTerm[] nameTerms = LanrarixExpression.getNameTermsFromKey(lookupKey).getTerms();

            try {
                Object rawVal = populator.processSection(false, null, nameTerms, pc,
                        populator.activityLookupString, 0, null);

                // A missing value is returned as null, not as a quoted empty string.
                if (rawVal == null) {
                    return null;
                } else {
                    return quoteIfNotLiteral(String.valueOf(rawVal), evaluator);
                }
            } catch (IOException e) {
                throw new FunctionException(e);
            }
        }

    }

    /**
     * Turns a field key into a ParsedField, converting TemplateParseException into the
     * FunctionException that the resolver and function methods declare.
     */
    private static ParsedField getNameTermsFromKey(String key) throws FunctionException {
        try {
            return FieldParser.parse(key);
        } catch (TemplateParseException e) {
            throw new FunctionException(e);
        }
    }

    /**
     * quote values in all the fields - if they are not "true" or "false"; a quote character inside
     * the value is carried as Evaluator.QUOTE_IN_VALUE, so it cannot end the literal
     */
    private static String quoteIfNotLiteral(String val, final Evaluator evaluator) {
        // Only the exact lowercase texts stay unquoted so they act as booleans; "TRUE" or 1 are
        // quoted.
        if ("true".equals(val) || "false".equals(val)) {
            return val;
        }
        // Numbers are quoted too: with ' as the quote character, 42 becomes '42'.
        return evaluator.getQuoteCharacter() + val.replace(evaluator.getQuoteCharacter(), Evaluator.QUOTE_IN_VALUE)
                + evaluator.getQuoteCharacter();
    }
}
