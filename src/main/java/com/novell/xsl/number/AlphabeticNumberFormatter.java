/*
 * Formats positive integers as letter sequences in bijective base-N over the given alphabet, so
 * with A to Z, 1 is A, 26 is Z and 27 is AA.
 */
package com.novell.xsl.number;

public class AlphabeticNumberFormatter implements NumberFormatter {
  public AlphabeticNumberFormatter (String letters) {
    digits = letters.toCharArray();
  }

  public String format (int i)
    throws IllegalArgumentException {

    if (i > 0) {
      char[] res = new char[99];  // Limit size to something reasonable.
      int charIndex = res.length;
      int radix = digits.length;
      do {
        // Decrementing before each digit makes the numbering bijective: 27 gives 26 % 26 = 0
        // ('A'), then 1 - 1 = 0 ('A'), i.e. AA.
        --i;
        --charIndex;
        res[charIndex]= digits[i % radix];
        i = i/radix;
      } while (i > 0);

      return new String (res, charIndex, res.length - charIndex);
    }
    else {
      throw new IllegalArgumentException (
        new StringBuffer().append ("illegal value: ").append (i).toString());
    }
  }

  private final char[] digits;
}
