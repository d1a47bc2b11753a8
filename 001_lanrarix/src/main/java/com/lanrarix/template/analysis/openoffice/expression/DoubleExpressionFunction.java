package com.lanrarix.template.analysis.openoffice.expression;

/**
 * An expression function giving a number, written as a string.
 */
public interface DoubleExpressionFunction extends ExpressionFunction {

    String execute(String[] params) throws ExpressionFunctionException;
}
