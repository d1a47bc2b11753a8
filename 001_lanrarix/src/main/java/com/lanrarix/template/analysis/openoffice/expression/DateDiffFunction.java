/*
 * Implements dateDiff: it measures the gap between two dates in the given unit through
 * DateRendererUtil.diff, with an optional input format, and returns the difference rounded to zero
 * decimal places as a string.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.template.population.render.DateRendererUtil;
import com.lanrarix.util.DateUtilities;
import com.lanrarix.util.StringUtilities;

public class DateDiffFunction implements StringExpressionFunction {

    public String getName() {
        return "dateDiff";
    }

    public String execute(String[] params) throws ExpressionFunctionException {
        if (params.length < 3 || params.length > 4) {
            throw new ExpressionFunctionException("requires 3 or 4 parameters");
        }

        String d1 = params[0];
        String d2 = params[1];
        if (d1 == null || "null".equals(d1) || "".equals(d1) || d2 == null || "null".equals(d2)
                || "".equals(d2)) {
            // Unlike dateAdd, a blank first or second date (including the text null) gives "0"
            // rather than null.
            return "0";
        }
        String unitStr = params[2] == null? null : params[2].trim();
        if (unitStr == null || "".equals(unitStr) || "null".equals(unitStr)) {
            throw new ExpressionFunctionException("Parameter 3 must be a valid Unit ("
                    + StringUtilities.arrayToString(DateUtilities.Unit.supportedUnitsList(), ",", null) + ")");
        }
        DateUtilities.Unit unit = DateUtilities.Unit.valueOf(unitStr);
        if (unit == null) {
            throw new ExpressionFunctionException("Parameter 3 must be a valid Unit ("
                    + StringUtilities.arrayToString(DateUtilities.Unit.supportedUnitsList(), ",", null) + ")");
        }

        // One optional input format is passed for both dates; leaving it out passes null.
        String inputFormat = params.length < 4? null : params[3];

        try {
            double diff = new DateRendererUtil().diff(d1, d2, unit, inputFormat);
            // diff returns a double, which RoundFunction.round turns into the string result with
            // no decimal places.
            return RoundFunction.round(diff, 0);
        } catch (DateRendererUtil.CannotParseDateException e) {
            throw new ExpressionFunctionException(e.getMessage());
        } catch (DateRendererUtil.InvalidDateFormatException e) {
            throw new ExpressionFunctionException(e.getMessage());
        }

    }

}
