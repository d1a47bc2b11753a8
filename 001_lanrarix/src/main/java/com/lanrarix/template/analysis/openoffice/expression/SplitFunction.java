package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.util.StringUtilities;

/**
 * A function that splits a value by a splitter,returning the specified value
 */
public class SplitFunction implements StringExpressionFunction {
  public String getName() {
    return "split";
  }

  public String execute(String[] params) throws ExpressionFunctionException {
    // sanity check params
    if (params.length != 3)
      throw new ExpressionFunctionException("requires 3 parameters");
    String keyVal = params[0];
    String splitVal = params[1];
    String indexStr = params[2];
    if ("null".equals(keyVal) || keyVal == null || "".equals(keyVal))
      return null;
    // A null separator returns the whole value unchanged.
    if (splitVal == null) return keyVal; // asked to return the key if no split val
    if (indexStr == null) throw new ExpressionFunctionException("parameter 3 must be a non-null integer ["+indexStr+"]");
    try {
      // The index is zero-based and truncated from a double: "a,b,c", ",", "1" gives "b". An
      // out-of-range index returns null rather than failing.
      int index = (int) Double.parseDouble(indexStr);
      String[] split = StringUtilities.splitNoRegex(keyVal, splitVal);
      if (index < 0 || index >= split.length)
        return null;
      return split[index];
    } catch (NumberFormatException e) {
      throw new ExpressionFunctionException("parameter 3 must be an integer ["+indexStr+"]");
    }
  }
}
