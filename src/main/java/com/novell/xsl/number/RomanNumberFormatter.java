/*
 * Formats integers 1 through 3999 as upper- or lower-case Roman numerals and larger values as
 * plain decimal, rejecting zero and negatives.
 */
package com.novell.xsl.number;

public class RomanNumberFormatter implements NumberFormatter {
  public RomanNumberFormatter (boolean small) {
    if (small) {
      romanLetters = new char[] {'m', 'd', 'c', 'l', 'x', 'v', 'i'};
    }
    else {
      romanLetters = new char[] {'M', 'D', 'C', 'L', 'X', 'V', 'I'};
    }
  }

  public String format (int i)
    throws IllegalArgumentException {

    if (i > 0) {
      if (i > 3999) {
        // Return as a regular integer.
        return Integer.toString (i);
      }

      // Fifteen characters fit the longest result, 3888 = MMMDCCCLXXXVIII.
      char[] rom = new char[15];

      // Iterate stepwise from 1000 through 1; for each step, emit the
      // letter for the full unit as often as it fits, then handle the
      // subtractive (9, 4) and five-based remainders.

      int index = 0;
      int letterIndex = 0;

      // At step j, romanLetters[letterIndex] is the letter for TEN[j], the next is the letter for
      // half of it and the one after is the letter for a tenth; 1994 yields M, CM, XC and IV, i.e.
      // MCMXCIV.
      for (int j = 0; j <= 3; j++) {
        while (i >= TEN[j]) {
          i -= TEN[j];
          rom[index++] = romanLetters[letterIndex];
        }
        if (i >= FOUR[j]) {
          if (i >= FIVE[j]) {
            if (i >= NINE[j]) {
              i -= NINE[j];
              rom[index++] = romanLetters[letterIndex + 2];
              rom[index++] = romanLetters[letterIndex];
            }
            else {
              i -= FIVE[j];
              rom[index++] = romanLetters[letterIndex + 1];
            }
          }
          else {
            i -= FOUR[j];
            rom[index++] = romanLetters[letterIndex + 2];
            rom[index++] = romanLetters[letterIndex + 1];
          }
        }

        letterIndex += 2;
      }

      return new String (rom, 0, index);
    }
    else {
      throw new IllegalArgumentException (
        new StringBuffer().append ("illegal value: ").append (i).toString());
    }
  }

  private static final int[] TEN =  {1000, 100,  10,  1};
  private static final int[] NINE = {900,  90,   9};
  private static final int[] FIVE = {500,  50,   5};
  /**
   * The 9999 sentinel keeps the last step out of the 4-5-9 branch, whose arrays have only three
   * entries.
   */
  private static final int[] FOUR = {400,  40,   4,  9999};  // Never reached.

  private final char[] romanLetters;
}
