/*
 * Implements "replaceStr", a plain search-and-replace that uses no regular expressions. execute
 * validates the arguments, and the shared five-argument doReplace walks the data, copying the text
 * between matches and the replacement into a buffer. ReplaceFirstFunction uses the same routine
 * with firstOnly set to true.
 */
package com.lanrarix.template.analysis.openoffice.expression;

/**
 * replace exact match translation function
 */
public class ReplaceStringFunction implements StringExpressionFunction {
  public String getName() {
    return "replaceStr";
  }

  public String execute(String[] parameters) throws ExpressionFunctionException {
    // sanity check params
    if (parameters.length < 3 || parameters.length > 4)
      throw new ExpressionFunctionException("requires 3 or 4 parameters");

    // extract the parameters
    if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) return null;
    String replaceWith = parameters[2];
    if ("null".equals(replaceWith)) replaceWith = null;
    boolean ignoreCase = false;
    if (parameters.length == 4) {
      String boolStr = parameters[3] == null ? null : parameters[3].trim();
      ignoreCase = Boolean.valueOf(boolStr).booleanValue();
    }
    // compute the result
    return doReplace(parameters[0], parameters[1], replaceWith, ignoreCase);
  }

  public static String doReplace(String data, String find, String replacement, boolean ignoreCase) {
    return doReplace(data, find, replacement, ignoreCase, false);
  }


  public static String doReplace(String data, String find, String replacement, boolean ignoreCase, boolean firstOnly) {
    if (data == null) return null;
    // An empty find string would match at the same index forever, so the data is returned
    // unchanged.
    if (find == null || find.length() == 0) return data;
    // Matching runs on lowered copies, but slices are cut from the original data, so unmatched
    // text keeps its case. For example, "aXbxc" with find "x" and replacement "-" gives "a-b-c",
    // or "a-bxc" with firstOnly.
    String workingData = ignoreCase ? data.toLowerCase() : data;
    String workingFind = ignoreCase ? find.toLowerCase() : find;
    int findLen = find.length();
    StringBuffer result = new StringBuffer();

    int idx = 0;
    int foundIdx;
    while ((foundIdx = workingData.indexOf(workingFind, idx)) != -1) {
      result.append(data.substring(idx, foundIdx));
      // A null replacement simply drops each match.
      if (replacement != null)
        result.append(replacement);
      idx = foundIdx + findLen;
      if (firstOnly) break;
    }
    result.append(data.substring(idx, data.length()));
    return result.toString();
  }
}
