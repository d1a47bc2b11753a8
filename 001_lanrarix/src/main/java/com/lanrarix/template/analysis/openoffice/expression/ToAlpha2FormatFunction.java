/*
 * Implements "toAlpha2" by overriding getAlphaValue, so the inherited execute formats numbers as
 * bijective base-26 letters. The letters are built least significant first and then reversed.
 */
package com.lanrarix.template.analysis.openoffice.expression;

/**
 * A function that computes a value in alphabetic number format
 */
public class ToAlpha2FormatFunction extends ToAlphaFormatFunction {
  public String getName() {
    return "toAlpha2";
  }


  protected String getAlphaValue(int input) {
    return toAlpha2(input);
  }

  public static String toAlpha2(int input) throws IllegalArgumentException {
    if (input < 0 || input > 100000)
      throw new IllegalArgumentException("value must be between 0 and 100000");
    input--;
    // bijective base 26: 1 -> a, 26 -> z, 27 -> aa, 28 -> ab ...
    boolean done = false;
    StringBuffer sb = new StringBuffer();
    int aOffset = (int) 'a';
    int base = 26;
    while (!done) {
      int digit = input % base;
      char ch = (char) (aOffset + digit);

      // Input 0 becomes -1 after the decrement, and digit -1 maps to a non-letter, so 0 yields a
      // single space.
      if (Character.isLetter(ch))
        sb.append(ch);
      else
        sb.append(' ');
      if (input < base) {
        done = true;
        break;
      }
      input /= base;
      // Subtracting one per position makes the scheme bijective. For 28: it becomes 27, giving
      // digit 1, 'b'; then 27/26-1 = 0 gives 'a'; reversed, the result is "ab".
      input--;
    }
    return sb.reverse().toString();
  }

  public static void main(String[] args) {
    for (int i = 0; i < 1000; i++) {
      System.out.println("" + i + " => [" + toAlpha2(i) + "]");
    }

  }
}
