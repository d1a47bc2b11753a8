package com.lanrarix.template.analysis.openoffice.expression;

/**
 * A function that template expressions can call by its name.
 */
public interface ExpressionFunction {

    String getName();
}
