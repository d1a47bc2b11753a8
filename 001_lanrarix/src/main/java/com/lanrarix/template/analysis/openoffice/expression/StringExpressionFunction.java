package com.lanrarix.template.analysis.openoffice.expression;

/**
 * An expression function taking and giving strings.
 */
public interface StringExpressionFunction extends ExpressionFunction {

    String execute(String[] params) throws ExpressionFunctionException;
}
