/*
 * Implements ifBlank(value, fallback): it returns the value unless it is null, empty or the text
 * null, and otherwise the fallback, e.g. ifBlank("", "x") gives x.
 */
package com.lanrarix.template.analysis.openoffice.expression;

public class IfBlankFunction implements StringExpressionFunction {

    public String getName() {
        return "ifBlank";
    }

    public String execute(String[] parameters) throws ExpressionFunctionException {
        if (parameters.length != 2) {
            throw new ExpressionFunctionException("requires 2 parameters");
        }
        String v1 = parameters[0];
        String v2 = parameters[1];
        // A fallback of the text null is returned as a real null.
        if ("null".equals(v2)) {
            v2 = null;
        }
        if (v1 == null || "null".equals(v1) || "".equals(v1)) {
            return v2;
        }
        return v1;
    }

}
