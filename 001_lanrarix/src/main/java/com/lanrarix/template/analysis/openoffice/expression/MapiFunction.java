/*
 * Case-insensitive form of the map function: the first parameter is the key, the rest are
 * key/result pairs with an optional trailing default, and keys, including the literal "null",
 * match ignoring case.
 */
package com.lanrarix.template.analysis.openoffice.expression;

public class MapiFunction extends MapFunction {

    @Override
    public String getName() {
        return "mapi";
    }

    @Override
    public String execute(String[] params) throws ExpressionFunctionException {
        if (params.length < 3) {
            throw new ExpressionFunctionException("requires at least 3 parameters");
        }

        String keyVal = params[0];
        String[] mapPairs = new String[params.length - 1];
        System.arraycopy(params, 1, mapPairs, 0, mapPairs.length);
        String result = map(keyVal, mapPairs, false);

        return result;
    }
}
