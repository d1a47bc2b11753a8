package com.lanrarix.template.analysis.jeval.function;

import com.lanrarix.template.analysis.jeval.Evaluator;

import net.sourceforge.jeval.function.FunctionException;

/**
 * A function an expression can call. The arguments come split, as written (quotes kept).
 */
public interface Function {

    String getName();

    FunctionResult execute(Evaluator evaluator, String[] arguments) throws FunctionException;
}
