/*
 * Implements isBlank, returning the text true for null, empty or the literal text null and false
 * otherwise; whitespace such as " " is not blank.
 */
package com.lanrarix.template.analysis.openoffice.expression;

public class IsBlankFunction implements StringExpressionFunction {

    public String getName() {
        return "isBlank";
    }

    public String execute(String[] parameters) throws ExpressionFunctionException {
        if (parameters.length != 1) {
            throw new ExpressionFunctionException("requires 1 parameter");
        }
        if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) {
            return "true";
        }
        return "false";
    }

}
