/*
 * Implements "toRoman", turning a number truncated to an int into lower-case Roman numerals.
 * toRomanNum works greedily from 1000 down. The subtractive pairs (900, 400, 90, 40, 9, 4) sit
 * between the plain values, so each pair is taken at most once. For example, 1994 gives "m", "cm",
 * "xc", "iv", i.e. "mcmxciv".
 */
package com.lanrarix.template.analysis.openoffice.expression;

/**
 * A function that formats values as roman numerals
 */
public class ToRomanFormatFunction implements StringExpressionFunction {

  public String getName() {
    return "toRoman";
  }

  public String execute(String[] params) throws ExpressionFunctionException {
    if (params.length != 1)
      throw new ExpressionFunctionException("requires 1 parameter");
    String keyVal = params[0];
    if (keyVal == null || "null".equalsIgnoreCase(keyVal) || "".equals(keyVal))
      return null;

    // attempt to compute the value
    try {
      // A fractional value such as "12.8" is truncated to 12 ("xii"). Out-of-range values reach
      // the caller as an ExpressionFunctionException carrying the range message.
      int val = (int) Double.parseDouble(keyVal);
      return toRomanNum(val);
    } catch (NumberFormatException e) {
      throw new ExpressionFunctionException("\"" + keyVal + "\" must be a number");
    } catch (NullPointerException e) {
      throw new ExpressionFunctionException("\"" + keyVal + "\" must be a non-null number");
    } catch (IllegalArgumentException e) {
      throw new ExpressionFunctionException(e.getMessage());
    }
  }

  public static String toRomanNum(int input) throws IllegalArgumentException {
    StringBuffer sb = new StringBuffer();
    // 0 has no numeral, and 1 to 3999 is the span these symbols can write without repeating "m"
    // four or more times.
    if (input < 1 || input > 3999)
      throw new IllegalArgumentException("Cannot compute Roman number for value [" + input + "]");
    while (input >= 1000) {
      sb.append("m");
      input -= 1000;
    }
    while (input >= 900) {
      sb.append("cm");
      input -= 900;
    }
    while (input >= 500) {
      sb.append("d");
      input -= 500;
    }
    while (input >= 400) {
      sb.append("cd");
      input -= 400;
    }
    while (input >= 100) {
      sb.append("c");
      input -= 100;
    }
    while (input >= 90) {
      sb.append("xc");
      input -= 90;
    }
    while (input >= 50) {
      sb.append("l");
      input -= 50;
    }
    while (input >= 40) {
      sb.append("xl");
      input -= 40;
    }
    while (input >= 10) {
      sb.append("x");
      input -= 10;
    }
    while (input >= 9) {
      sb.append("ix");
      input -= 9;
    }
    while (input >= 5) {
      sb.append("v");
      input -= 5;
    }
    while (input >= 4) {
      sb.append("iv");
      input -= 4;
    }
    while (input >= 1) {
      sb.append("i");
      input--;
    }

    return sb.toString();
  }
}
