/*
 * Checked error raised by expression functions; ExpressionFunctionAdapter turns it into a
 * FunctionException carrying the same message and this exception as cause.
 */
package com.lanrarix.template.analysis.openoffice.expression;

public class ExpressionFunctionException extends Exception {

    public ExpressionFunctionException() {
        super();
    }

    public ExpressionFunctionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpressionFunctionException(String message) {
        super(message);
    }

    public ExpressionFunctionException(Throwable cause) {
        super(cause);
    }

}
