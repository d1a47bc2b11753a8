/*
 * Implements dateAdd: after checking the argument count, it converts the delta and the unit, then
 * passes the date, delta, unit and the optional output and input formats to DateRendererUtil.add.
 * Date errors from DateRendererUtil are rethrown as ExpressionFunctionException with the same
 * message.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.template.population.render.DateRendererUtil;
import com.lanrarix.util.DateUtilities;
import com.lanrarix.util.StringUtilities;

public class DateAddFunction implements StringExpressionFunction {

    public String getName() {
        return "dateAdd";
    }

    public String execute(String[] params) throws ExpressionFunctionException {
        if (params.length < 3 || params.length > 5) {
            throw new ExpressionFunctionException("requires 3 to 5 parameters");
        }

        String val = params[0];
        // A blank date, including the text null, yields null instead of an error.
        if (val == null || "null".equals(val) || "".equals(val)) {
            return null;
        }
        int delta = 0;
        try {
            // The int cast truncates toward zero, so 2.9 adds 2 units and -1.5 adds -1; a null or
            // non-numeric delta reaches the catch.
            delta = (int) Double.parseDouble(params[1]);
        } catch (RuntimeException e) {
            throw new ExpressionFunctionException("Parameter 2 must be an integer");
        }
        String unitStr = params[2] == null? null : params[2].trim();
        if (unitStr == null || "null".equals(unitStr) || "".equals(unitStr)) {
            throw new ExpressionFunctionException("Parameter 3 must be a valid UNIT (day, days, month, months etc)");
        }
        DateUtilities.Unit unit = DateUtilities.Unit.valueOf(unitStr);
        if (unit == null) {
            throw new ExpressionFunctionException("Parameter 3 must be a valid Unit ("
                    + StringUtilities.arrayToString(DateUtilities.Unit.supportedUnitsList(), ",", null) + ")");
        }

        // Omitted trailing parameters are passed on as null formats.
        String outputFormat = params.length < 4? null : params[3];
        String inputFormat = params.length < 5? null : params[4];

        try {
            return new DateRendererUtil().add(val, delta, unit, outputFormat, inputFormat);
        } catch (DateRendererUtil.CannotParseDateException e) {
            throw new ExpressionFunctionException(e.getMessage());
        } catch (DateRendererUtil.InvalidDateFormatException e) {
            throw new ExpressionFunctionException(e.getMessage());
        }

    }

}
