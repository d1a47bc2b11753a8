/*
 * Implements "toAlpha" and is the base class for ToAlpha2FormatFunction. The final execute parses
 * the argument, truncates it to an int and passes it to the overridable getAlphaValue. This class
 * repeats a single letter: 1 gives "a", 26 gives "z", 27 gives "aa", 28 gives "bb" and 53 gives
 * "aaa".
 */
package com.lanrarix.template.analysis.openoffice.expression;

public class ToAlphaFormatFunction implements StringExpressionFunction {
  public String getName() {
    return "toAlpha";
  }


  public final String execute(String[] params) throws ExpressionFunctionException {
    // sanity check params
    if (params.length != 1)
      throw new ExpressionFunctionException("requires 1 parameter");
    String keyVal = params[0];
    if (keyVal == null || "null".equalsIgnoreCase(keyVal) || "".equals(keyVal))
      return null;

    // attempt to compute the value
    try {
      // Parsing as a double accepts "3.9", which is truncated to 3 ("c"). Range errors from
      // getAlphaValue become the function's error message.
      int val = (int) Double.parseDouble(keyVal);
      return getAlphaValue(val);
    } catch (NumberFormatException e) {
      throw new ExpressionFunctionException("\"" + keyVal + "\" must be a number");
    } catch (NullPointerException e) {
      throw new ExpressionFunctionException("\"" + keyVal + "\" must be a non-null number");
    } catch (IllegalArgumentException e) {
      throw new ExpressionFunctionException(e.getMessage());
    }
  }

  protected String getAlphaValue(int input) {
    return toAlpha(input);
  }

  public static String toAlpha(int input) throws IllegalArgumentException {
    if (input < 0 || input > 10000)
      throw new IllegalArgumentException("value must be between 0 and 10000");
    int mod = (input - 1) % 26;
    int div = (input - 1) / 26;
    StringBuffer sb = new StringBuffer();
    // Input 0 gives mod -1 and div 0, so the result is a single space.
    char ch = mod < 0 ? ' ' : (char) ('a' + mod);
    for (int i = 0; i <= div; i++) {
      sb.append(ch);
    }
    return sb.toString();
  }

  public static void main(String[] args) {
    for (int i = 0; i < 1000; i++) {
      System.out.println("" + i + " => [" + toAlpha(i) + "]");
    }
  }
}
