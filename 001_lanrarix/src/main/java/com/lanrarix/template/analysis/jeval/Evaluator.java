package com.lanrarix.template.analysis.jeval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanrarix.template.analysis.jeval.function.Function;
import com.lanrarix.template.analysis.jeval.function.FunctionResult;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionConstants;
import net.sourceforge.jeval.function.FunctionException;

/**
 * The jeval evaluator with what template expressions need on top: field names written bare
 * (dotted, indexed, bracketed), the null literal, true and false, functions taking split
 * arguments, and unknown functions supplied by a {@link FunctionResolver}.
 * <p>
 * Before jeval sees an expression, each bare name outside quotes is replaced by a jeval variable
 * that the variable resolver answers under the original name; a name the resolver answers with
 * null gives the null value, which is also what the literal null stands for. true and false are
 * 1.0 and 0.0, as jeval's boolean results are.
 */
public class Evaluator extends net.sourceforge.jeval.Evaluator {

    /** Content of the quoted string standing for null inside jeval. */
    private static final String NULL_VALUE = "\uE000null\uE000";

    /**
     * Stands for the quote character inside a value, which jeval has no escape for; values and
     * function results carry it, arguments and the result get the quote back.
     */
    public static final char QUOTE_IN_VALUE = '\uE001';

    private static final String TRUE_VALUE = "1.0";
    private static final String FALSE_VALUE = "0.0";

    private static final String VARIABLE_PREFIX = "var";

    private static final String NUMBER = "-?[0-9]+(\\.[0-9]+)?";

    private FunctionResolver functionResolver;
    private FieldParserSettings fieldParserSettings;
    private VariableResolver variableResolver;

    /** Original names of the variables of the current expression, by jeval variable name. */
    private final Map names = new HashMap();
    private final List operands = new ArrayList();
    private boolean evaluating;
    /** The text of the last function result of the current expression. */
    private String functionText;

    /**
     * jeval's own handling of nested function arguments splits them at every comma, quoted or
     * not; the arguments of the functions put here are split and evaluated by FunctionAdapter.
     */
    public Evaluator() {
        super('\'', true, true, true, false);
        super.setVariableResolver(new NameResolver());
    }

    /**
     * A name read by the last parsed or evaluated expression.
     */
    public static class LanrarixOperand {
        private final String value;

        public LanrarixOperand(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Adds the function, in place of any function of the same name (such as jeval's own round).
     */
    public void putFunction(Function function) {
        if (getFunctions().containsKey(function.getName())) {
            removeFunction(function.getName());
        }
        super.putFunction(new FunctionAdapter(function));
    }

    public void setFunctionResolver(FunctionResolver functionResolver) {
        this.functionResolver = functionResolver;
    }

    public void setFieldParserSettings(FieldParserSettings fieldParserSettings) {
        this.fieldParserSettings = fieldParserSettings;
    }

    public void setVariableResolver(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    /**
     * The field names the last parsed or evaluated expression reads, in order of appearance.
     */
    public LanrarixOperand[] getOperands() {
        return (LanrarixOperand[]) operands.toArray(new LanrarixOperand[operands.size()]);
    }

    public void parse(String expression) throws EvaluationException {
        if (evaluating) {
            super.parse(expression);
        } else {
            super.parse(prepare(expression));
        }
    }

    public String evaluate(String expression) throws EvaluationException {
        if (evaluating) {
            return super.evaluate(expression);
        }
        String prepared = prepare(expression);
        evaluating = true;
        try {
            return readBack(prepared, super.evaluate(prepared));
        } finally {
            evaluating = false;
        }
    }

    public String evaluate(String expression, boolean keepQuotes, boolean wrapStringFunctionResults)
            throws EvaluationException {
        if (evaluating) {
            return super.evaluate(expression, keepQuotes, wrapStringFunctionResults);
        }
        String prepared = prepare(expression);
        evaluating = true;
        try {
            return readBack(prepared, super.evaluate(prepared, keepQuotes, wrapStringFunctionResults));
        } finally {
            evaluating = false;
        }
    }

    /**
     * jeval prints a number-like function result as a double (005 as 5.0); an expression that is
     * one function call gives the text that the function made. The outermost call runs last.
     */
    private String readBack(String prepared, String result) {
        String expression = (prepared == null) ? "" : prepared.trim();
        int open = expression.indexOf('(');
        if (functionText != null && functionText.matches(NUMBER) && open > 0
                && expression.substring(0, open).trim().matches("[A-Za-z_$][A-Za-z0-9_$]*")
                && endOfParentheses(expression, open, getQuoteCharacter()) == expression.length()) {
            return functionText;
        }
        return nullIfNullValue(result);
    }

    private String nullIfNullValue(String result) {
        if (result == null || NULL_VALUE.equals(result) || quotedNull().equals(result)) {
            return null;
        }
        return result.replace(QUOTE_IN_VALUE, getQuoteCharacter());
    }

    private String quotedNull() {
        return getQuoteCharacter() + NULL_VALUE + getQuoteCharacter();
    }

    /**
     * Rewrites bare names, null, true and false into jeval's forms and resolves unknown
     * functions.
     */
    private String prepare(String expression) throws EvaluationException {
        names.clear();
        operands.clear();
        functionText = null;
        if (expression == null) {
            return null;
        }
        final char quote = getQuoteCharacter();
        final int len = expression.length();
        StringBuilder out = new StringBuilder(len + 16);
        int i = 0;
        while (i < len) {
            char ch = expression.charAt(i);
            if (ch == quote) {
                int end = expression.indexOf(quote, i + 1);
                end = (end == -1) ? len : end + 1;
                out.append(expression, i, end);
                i = end;
            } else if (ch == '#' && i + 1 < len && expression.charAt(i + 1) == '{') {
                int end = expression.indexOf('}', i);
                end = (end == -1) ? len : end + 1;
                out.append(expression, i, end);
                i = end;
            } else if (Character.isDigit(ch)) {
                int end = i;
                while (end < len && (Character.isLetterOrDigit(expression.charAt(end)) || expression.charAt(end) == '.')) {
                    end++;
                }
                out.append(expression, i, end);
                i = end;
            } else if (Character.isLetter(ch) || ch == '_' || ch == '$' || (ch == '[' && bracketsEnabled())) {
                int end = endOfName(expression, i);
                String name = expression.substring(i, end);
                int next = end;
                while (next < len && Character.isWhitespace(expression.charAt(next))) {
                    next++;
                }
                boolean call = next < len && expression.charAt(next) == '(';
                if (call && name.indexOf('.') != -1) {
                    // a method on a data item, such as a.b(): part of the name
                    end = endOfParentheses(expression, next, quote);
                    name = expression.substring(i, end);
                    call = false;
                }
                if (call) {
                    resolveFunction(name);
                    out.append(name);
                } else if ("null".equals(name)) {
                    out.append(quotedNull());
                } else if ("true".equals(name)) {
                    out.append(TRUE_VALUE);
                } else if ("false".equals(name)) {
                    out.append(FALSE_VALUE);
                } else {
                    checkName(name);
                    String variable = VARIABLE_PREFIX + names.size();
                    names.put(variable, name);
                    operands.add(new LanrarixOperand(name));
                    out.append("#{").append(variable).append('}');
                }
                i = end;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    private boolean bracketsEnabled() {
        return fieldParserSettings != null && fieldParserSettings.bracketedFieldNamesEnabled();
    }

    /**
     * A name runs over letters, digits, '_', '$', '.', and bracketed parts (a leading bracketed
     * name or an index such as [0]).
     */
    private static int endOfName(String expression, int start) {
        final int len = expression.length();
        int i = start;
        while (i < len) {
            char ch = expression.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '.') {
                i++;
            } else if (ch == '[') {
                int close = expression.indexOf(']', i);
                i = (close == -1) ? len : close + 1;
            } else {
                break;
            }
        }
        return i;
    }

    private static int endOfParentheses(String expression, int open, char quote) {
        final int len = expression.length();
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < len; i++) {
            char ch = expression.charAt(i);
            if (ch == quote) {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')' && --depth == 0) {
                return i + 1;
            }
        }
        return len;
    }

    private void checkName(String name) throws EvaluationException {
        if (name.startsWith("[") && fieldParserSettings != null
                && fieldParserSettings.isHyphenated(fieldParserSettings.unbracket(name))
                && !fieldParserSettings.bracketedHyphenatedFieldNameEnabled()) {
            throw new EvaluationException("Field name \"" + name + "\" may not contain a hyphen.");
        }
    }

    private void resolveFunction(String name) throws EvaluationException {
        if (functionResolver != null && !getFunctions().containsKey(name)) {
            try {
                Function function = functionResolver.resolveFunction(name);
                if (function != null) {
                    putFunction(function);
                }
            } catch (FunctionException e) {
                throw new EvaluationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Splits function arguments at the commas outside quotes and parentheses.
     */
    private List splitArguments(String arguments) {
        final char quote = getQuoteCharacter();
        List parts = new ArrayList();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < arguments.length(); i++) {
            char ch = arguments.charAt(i);
            if (ch == quote) {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                parts.add(arguments.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(arguments.substring(start));
        return parts;
    }

    /**
     * A number, or a single quoted string.
     */
    private boolean isLiteral(String argument) {
        final char quote = getQuoteCharacter();
        return argument.matches(NUMBER) || (argument.length() >= 2 && argument.charAt(0) == quote
                && argument.indexOf(quote, 1) == argument.length() - 1);
    }

    /**
     * Evaluates an argument that is an expression (its variables already replaced), keeping
     * quotes on a string result.
     */
    private String evaluateArgument(String argument) throws FunctionException {
        net.sourceforge.jeval.Evaluator argumentEvaluator = new net.sourceforge.jeval.Evaluator(
                getQuoteCharacter(), false, false, false, false);
        argumentEvaluator.setFunctions(getFunctions());
        argumentEvaluator.setVariables(getVariables());
        argumentEvaluator.setVariableResolver(super.getVariableResolver());
        try {
            return argumentEvaluator.evaluate(argument, true, true);
        } catch (EvaluationException e) {
            throw new FunctionException(e.getMessage(), e);
        }
    }

    /**
     * Answers the variables that stand for bare names through the caller's resolver.
     */
    private class NameResolver implements VariableResolver {

        public String resolveVariable(String variableName) throws FunctionException {
            String name = (String) names.get(variableName);
            if (name == null) {
                return (variableResolver == null) ? null : variableResolver.resolveVariable(variableName);
            }
            String value = (variableResolver == null) ? null : variableResolver.resolveVariable(name);
            if (value == null) {
                return quotedNull();
            } else if ("true".equals(value)) {
                return TRUE_VALUE;
            } else if ("false".equals(value)) {
                return FALSE_VALUE;
            }
            // a quoted number compares as a number
            char quote = getQuoteCharacter();
            if (value.length() > 2 && value.charAt(0) == quote && value.charAt(value.length() - 1) == quote
                    && value.substring(1, value.length() - 1).matches(NUMBER)) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }
    }

    /**
     * Hands a function its arguments split on commas; the null value becomes null.
     */
    private class FunctionAdapter implements net.sourceforge.jeval.function.Function {

        private final Function function;

        FunctionAdapter(Function function) {
            this.function = function;
        }

        public String getName() {
            return function.getName();
        }

        public net.sourceforge.jeval.function.FunctionResult execute(
                net.sourceforge.jeval.Evaluator evaluator, String arguments) throws FunctionException {
            List args = new ArrayList();
            if (arguments != null && arguments.trim().length() > 0) {
                List parts = splitArguments(arguments);
                for (int i = 0; i < parts.size(); i++) {
                    String argument = ((String) parts.get(i)).trim();
                    if (!isLiteral(argument)) {
                        argument = evaluateArgument(argument);
                    }
                    args.add(NULL_VALUE.equals(argument) || quotedNull().equals(argument) ? null
                            : argument.replace(QUOTE_IN_VALUE, getQuoteCharacter()));
                }
            }
            FunctionResult result = function.execute(Evaluator.this, (String[]) args.toArray(new String[args.size()]));
            String value = (result == null) ? null : result.getResult();
            functionText = value;
            if (value == null) {
                value = NULL_VALUE;
            } else if ("true".equals(value) || "false".equals(value)) {
                return new net.sourceforge.jeval.function.FunctionResult("true".equals(value) ? TRUE_VALUE
                        : FALSE_VALUE, FunctionConstants.FUNCTION_RESULT_TYPE_NUMERIC);
            } else if (value.matches(NUMBER)) {
                return new net.sourceforge.jeval.function.FunctionResult(value,
                        FunctionConstants.FUNCTION_RESULT_TYPE_NUMERIC);
            }
            return new net.sourceforge.jeval.function.FunctionResult(value.replace(getQuoteCharacter(),
                    QUOTE_IN_VALUE), FunctionConstants.FUNCTION_RESULT_TYPE_STRING);
        }
    }
}
