/*
 * Implements isNumber, returning true when Double.parseDouble accepts the argument, which includes
 * forms like 1e3, NaN, Infinity and values with surrounding spaces; blank or the text null gives
 * false.
 */
package com.lanrarix.template.analysis.openoffice.expression;

public class IsNumberFunction implements StringExpressionFunction {

    public String getName() {
        return "isNumber";
    }

    public String execute(String[] parameters) throws ExpressionFunctionException {
        if (parameters.length != 1) {
            throw new ExpressionFunctionException("requires 1 parameter");
        }
        if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) {
            return "false";
        }
        try {
            Double.parseDouble(parameters[0]);
        } catch (RuntimeException e) {
            return "false";
        }
        return "true";
    }

}
