package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.analysis.jeval.Evaluator;

/**
 * Supplies the evaluator for expressions embedded in templates. PopulatorFactory loads the
 * implementation named by lanrarix.odf.populator.expression.provider.class.
 */
public interface ExpressionEvaluatorProvider {

    Evaluator getEvaluator();
}
