/*
 * Implements dateFormat: it reformats a date string through DateRendererUtil.format, taking up to
 * six optional positional settings after the date and mapping date errors to
 * ExpressionFunctionException.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.template.population.render.DateRendererUtil;

public class DateFormatFunction implements StringExpressionFunction {

    public String getName() {
        return "dateFormat";
    }

    public String execute(String[] params) throws ExpressionFunctionException {
        if (params.length < 1 || params.length > 7) {
            throw new ExpressionFunctionException("requires 1 to 7 parameters");
        }
        String val = params[0];
        if (val == null || "null".equals(val) || "".equals(val)) {
            return null;
        }

        // Positions are output format, input format, output locale, input locale, then the two
        // localized flags; any position not supplied becomes null or false.
        String outputFormat = params.length > 1 ? params[1] : null;
        String inputFormat = params.length > 2 ? params[2] : null;
        String outputLocale = params.length > 3 ? params[3] : null;
        String inputLocale = params.length > 4 ? params[4] : null;
        // Boolean.valueOf is true only for "true" in any case, so values such as "yes" or "1"
        // leave the flag false.
        boolean outputFormatLocalized = params.length > 5 ? Boolean.valueOf(params[5]).booleanValue()
                : false;
        boolean inputFormatLocalized = params.length > 6 ? Boolean.valueOf(params[6]).booleanValue()
                : false;

        try {
            return new DateRendererUtil().format(val, outputFormat, inputFormat, outputLocale,
                    inputLocale, outputFormatLocalized, inputFormatLocalized);
        } catch (DateRendererUtil.CannotParseDateException e) {
            throw new ExpressionFunctionException(e.getMessage());
        } catch (DateRendererUtil.InvalidDateFormatException e) {
            throw new ExpressionFunctionException(e.getMessage());
        }
    }

}
