/*
 * Implements "replaceFirst", which removes or substitutes only the first match of a search string.
 * It uses the same argument handling as ReplaceStringFunction and delegates to its five-argument
 * doReplace with firstOnly set.
 */
package com.lanrarix.template.analysis.openoffice.expression;

/**
 * replace first occurrence translation function
 */
public class ReplaceFirstFunction implements StringExpressionFunction {
  public String getName() {
    return "replaceFirst";
  }

  public String execute(String[] parameters) throws ExpressionFunctionException {
    // sanity check params
    if (parameters.length < 3 || parameters.length > 4)
      throw new ExpressionFunctionException("requires 3 or 4 parameters");

    // extract the parameters
    if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) return null;
    String replaceWith = parameters[2];
    // The literal text "null" as the replacement deletes the match instead of inserting text.
    if ("null".equals(replaceWith)) replaceWith = null;
    boolean ignoreCase = false;
    if (parameters.length == 4) {
      String boolStr = parameters[3] == null ? null : parameters[3].trim();
      // Only "true" in any case turns on case-insensitive matching; null or any other text leaves
      // it false.
      ignoreCase = Boolean.valueOf(boolStr).booleanValue();
    }
    // compute the result
    return doReplace(parameters[0], parameters[1], replaceWith, ignoreCase);
  }

  public static String doReplace(String data, String find, String replacement, boolean ignoreCase) {
    return ReplaceStringFunction.doReplace(data, find, replacement, ignoreCase, true);
  }
}
