package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.analysis.jeval.Evaluator;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;

/**
 * Gives a new parsing evaluator on each call: the template functions, with a dummy result for any
 * other function, so that the names an expression reads can be collected without data.
 */
public class ParsingExpressionEvaluatorProvider implements ExpressionEvaluatorProvider {

    public Evaluator getEvaluator() {
        return LanrarixExpression.constructParsingEvaluator();
    }
}
