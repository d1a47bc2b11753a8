/*
 * Implements "titleCase" in a single pass. It uppercases the first non-whitespace character after
 * whitespace or at the start, and lowercases every later letter of the word, so "hELLO wORLD"
 * becomes "Hello World".
 */
package com.lanrarix.template.analysis.openoffice.expression;

/**
 * Title case words: upper case the 1st char in a word, lower case the rest.
 */
public class TitleCaseFunction implements StringExpressionFunction {
  public String getName() {
    return "titleCase";
  }


  public String execute(String[] parameters) throws ExpressionFunctionException {
    // sanity check params
    if (parameters.length != 1)
      throw new ExpressionFunctionException("requires 1 parameter");

    if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) return null;

    StringBuffer sb = new StringBuffer(parameters[0]);
    int len = sb.length();
    boolean firstCharOfWord = true;
    for (int i = 0; i < len; i++) {
      char ch = sb.charAt(i);
      if (Character.isWhitespace(ch)) {
        firstCharOfWord = true;
      } else {
        // A leading non-letter still counts as the word's first character, so "(abc" stays "(abc"
        // and "o'NEIL" becomes "O'neil".
        if (firstCharOfWord) {
          if (Character.isLowerCase(ch)) {
            sb.setCharAt(i, Character.toUpperCase(ch));
          }
          firstCharOfWord = false;
        } else {
          if (!firstCharOfWord && Character.isUpperCase(ch)) {
            sb.setCharAt(i, Character.toLowerCase(ch));
          }
        }
      }
    }
    return sb.toString();
  }
}
