package com.lanrarix.template.analysis.jeval;

import com.lanrarix.template.analysis.jeval.function.Function;

import net.sourceforge.jeval.function.FunctionException;

/**
 * Supplies the functions that an expression calls but the evaluator does not hold.
 */
public interface FunctionResolver {

    Function resolveFunction(String functionName) throws FunctionException;
}
