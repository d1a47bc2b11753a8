package com.lanrarix.template.analysis.openoffice.expression;

/**
 * translates any quotes to single quotes
 */
public class SQuoteFunction implements StringExpressionFunction {
  public String getName() {
    return "squote";
  }

  public String execute(String[] params) throws ExpressionFunctionException {
    // sanity check params
    if (params.length != 1)
      throw new ExpressionFunctionException("requires 1 parameter");
    String val = params[0];
    // Only straight and curly double quotes become an apostrophe. Other characters, including
    // curly single quotes, pass through.
    if ("null".equals(val) || val == null || "".equals(val))
      return null;
    String result = val
        .replace('"', '\'')
        .replace('\u201c', '\'')  // &#8220; aka 8220  LEFT DOUBLE QUOTATION MARK
        .replace('\u201d', '\'')  // &#8221; aka 8221  RIGHT DOUBLE QUOTATION MARK
        ;
    return result;
  }
}
