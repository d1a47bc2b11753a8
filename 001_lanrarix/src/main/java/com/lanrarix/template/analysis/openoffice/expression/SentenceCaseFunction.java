package com.lanrarix.template.analysis.openoffice.expression;

/**
 * A function that translates the string to sentence case
 */
public class SentenceCaseFunction implements StringExpressionFunction {
  public String getName() {
    return "toSentence";
  }


  public String execute(String[] parameters) throws ExpressionFunctionException {
    // sanity check params
    if (parameters.length != 1)
      throw new ExpressionFunctionException("requires 1 parameter");

    if (parameters[0] == null || "null".equals(parameters[0]) || "".equals(parameters[0])) return null;

    return sentenceCaseIt(parameters[0]);
  }

  public static String sentenceCaseIt(String data) {
    if (data == null) return null;
    StringBuffer txt = new StringBuffer(data);
    // Starts true so the first character gets capitalised.
    boolean lookingForCandidate = true;
    char prevCh = 0;
    char prevPrevCh = 0;
    for (int i = 0; i < txt.length(); i++) {
      char ch = txt.charAt(i);
      // Only lowercase letters are changed and nothing is ever lowercased. A candidate that is not
      // a lowercase letter, such as "(", uses up the chance without capitalising.
      if (lookingForCandidate && Character.isLowerCase(ch)) {
        txt.setCharAt(i, Character.toUpperCase(ch));
      }
      // The next character is a candidate after whitespace at index 0, or after one or two
      // whitespace characters that follow '.', '!' or '?'. "end.  next" capitalises "next", but
      // three spaces do not.
      lookingForCandidate = Character.isWhitespace(ch) && (i == 0 || (i > 0 &&             // if its the first char of a string,
                                                                  // or it is white space and the line ends in '.?!'
                                                                  (prevCh == '.' ||
                                                                      prevCh == '!' ||
                                                                      prevCh == '?'
                                                                  )
      )
          || (i > 1 &&           // if the line end in '.?!' (last) and , white space (prev)
              Character.isWhitespace(prevCh) && (prevPrevCh == '.' ||
                                                 prevPrevCh == '!' ||
                                                 prevPrevCh == '?'
              )
          )
      );
      prevPrevCh = prevCh;
      prevCh = ch;
    }
    return txt.toString();
  }
}
