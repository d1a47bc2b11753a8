package com.lanrarix.template.analysis.jeval.function;

/**
 * The result of a function: a string, or null.
 */
public class FunctionResult {

    private final String result;

    public FunctionResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
