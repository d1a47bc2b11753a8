/*
 * Implements "round". It parses the value and an optional precision as doubles, truncates the
 * precision to an int, and lets round build the text. Precision 0 gives a whole number. Otherwise
 * the value is scaled, rounded, scaled back and formatted with at least that many decimal places.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Round off a float to a precision
 */
public class RoundFunction implements StringExpressionFunction {
  public String getName() {
    return "round";
  }

  public String execute(String[] parameters) throws ExpressionFunctionException {
    // sanity check params
    if (parameters.length < 1 || parameters.length > 2)
      throw new ExpressionFunctionException("requires 1 or 2 parameters");

    if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) return null;

    int precision = 0;
    if (parameters.length == 2) {
      try {
        precision = (int) Double.parseDouble(parameters[1]);
      } catch (NullPointerException e) {
        throw new ExpressionFunctionException("precision must be a non-null integer:["+parameters[1]+"]", e);
      } catch (NumberFormatException e) {
        throw new ExpressionFunctionException("precision must be an integer:["+parameters[1]+"]", e);
      }
    }

    double number;
    try {
      number = Double.parseDouble(parameters[0]);
    } catch (Exception e) {
      throw new ExpressionFunctionException("value must be numeric:["+parameters[0]+"]", e);
    }
    String result = round(number, precision);
    return result;
  }

  static String round(double number, int precision) {
    String result;
    if (precision == 0) {
      long rounded = Math.round(number);
      result = String.valueOf(rounded);
    } else {
      number *= Math.pow(10, precision);
      long rounded = Math.round(number);
      number = rounded / Math.pow(10, precision);

      // make sure it is formatted to the correct decimal places...
      DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
      df.setMaximumFractionDigits(9);
      result = df.format(number);

      int lastDotIdx = result.lastIndexOf('.');
      if (lastDotIdx != -1) {
        // Pads the trailing zeros that the formatter drops. For example, 1.5 at precision 2
        // formats as "1.5" with one digit after the dot, so one zero is added, giving "1.50". A
        // negative precision gives a negative count, so no padding is added.
        int nZeros = precision - (result.length()-1 - lastDotIdx);
        for (int i = 0; i < nZeros; i++) {
          result += "0";
        }
      } 
    }
    return result;
  }
}
