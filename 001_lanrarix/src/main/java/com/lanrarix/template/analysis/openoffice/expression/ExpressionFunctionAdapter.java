/*
 * Adapts the project's ExpressionFunction implementations to the Evaluator's Function interface.
 * getName delegates to the wrapped function; execute strips quoting from each argument, calls the
 * string or double variant of the function, and wraps its return value in a FunctionResult.
 * Failures come back as FunctionException, and are first logged as warnings only when the
 * lanrarix.populator.functions.errors.logWarnings property is true.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import com.lanrarix.template.analysis.jeval.Evaluator;
import com.lanrarix.template.analysis.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import com.lanrarix.template.analysis.jeval.function.FunctionHelper;
import com.lanrarix.template.analysis.jeval.function.FunctionResult;

public class ExpressionFunctionAdapter implements Function {

    private static final Logger log = LogManager.getLogger(ExpressionFunctionAdapter.class);
    private static final String PROP_LOG_FUNCTION_WARNINGS = "lanrarix.populator.functions.errors.logWarnings";

    private final ExpressionFunction functionImpl;
    private final Evaluator evaluator;
    /**
     * Read once when the adapter is built, so existing adapters keep the value they started with;
     * it defaults to false.
     */
    private final boolean logFunctionFailures = DMProperties.getBoolean(
            PROP_LOG_FUNCTION_WARNINGS, false);

    public ExpressionFunctionAdapter(ExpressionFunction functionImpl, Evaluator evaluator) {
        this.functionImpl = functionImpl;
        this.evaluator = evaluator;
    }

    public String getName() {
        return functionImpl.getName();
    }

    public FunctionResult execute(Evaluator evaluator, String[] arguments)
            throws FunctionException {
        try {
            FunctionResult result = null;
            if (functionImpl instanceof StringExpressionFunction) {
                result = new FunctionResult(((StringExpressionFunction) functionImpl)
                        .execute(prepareParams(arguments)));
            } else {
                // Any function that is not a StringExpressionFunction is treated as a
                // DoubleExpressionFunction.
                result = new FunctionResult(((DoubleExpressionFunction) functionImpl)
                        .execute(prepareParams(arguments)));
            }
            return result;
        } catch (FunctionException e) {
            if (logFunctionFailures) {
                log.warn("Error executing function [" + getName() + "]", e);
            }
            throw new FunctionException(e.getMessage());
        } catch (ExpressionFunctionException e) {
            if (logFunctionFailures) {
                log.warn("Error executing function [" + getName() + "]", e);
            }
            throw new FunctionException(e.getMessage(), e);
        }
    }

    private final String[] prepareParams(String[] params) throws FunctionException {
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                // Quote removal uses the quote character of the evaluator given to the
                // constructor, not the one passed to execute, and rewrites the argument array in
                // place.
                params[i] = FunctionHelper.trimAndRemoveQuoteChars(params[i], evaluator
                        .getQuoteCharacter(), false);
            }
        }
        return params;

    }

}
