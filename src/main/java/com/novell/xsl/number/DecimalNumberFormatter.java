/*
 * Formats positive integers as decimal numerals in the Unicode digit script whose zero is
 * firstDigit, left-padding with that zero up to minDigits characters.
 */
package com.novell.xsl.number;

import com.novell.xsl.util.Util;

public class DecimalNumberFormatter implements NumberFormatter {
  public DecimalNumberFormatter (
    char firstDigit,
    int minDigits) {

    // firstDigit must be a zero digit, such as '0' or U+0660, because format shifts each ASCII
    // digit by its distance from '0'.
    if (Character.digit (firstDigit, 10) != 0) {
      throw new IllegalArgumentException (
        new StringBuffer()
          .append ("illegal first digit: ")
          .append (Util.unicodeEscape (firstDigit))
          .toString());
    }
    if (minDigits < 0) {
      throw new IllegalArgumentException (
        new StringBuffer()
          .append ("illegal minimum number of digits: ")
          .append (minDigits)
          .toString());
    }

    this.firstDigit = firstDigit;
    this.minDigits = minDigits;
  }

  public String format (int i)
    throws IllegalArgumentException {

    if (i > 0) {
      String istr = Integer.toString (i);
      int istrLength = istr.length();
      // Plain ASCII output that needs no padding is exactly Integer.toString.
      if (istrLength >= minDigits && firstDigit == '0') {
        return istr;
      }
      else {
        char[] res;
        if (istrLength < minDigits) {
          res = new char[minDigits];
          for (int j = minDigits - istrLength - 1; j >= 0; j--) {
            res[j] = firstDigit;
          }
        }
        else {
          res = new char[istrLength];
        }

        char[] ichars = istr.toCharArray();
        // Each ASCII digit is offset into the target script while padding fills the leading slots;
        // for '0', minDigits 3 and the value 7 this yields "007".
        int base = firstDigit - '0';
        int resIndex = res.length;
        do {
          --resIndex;
          --istrLength;
          res[resIndex] = (char)(ichars[istrLength] + base);
        } while (istrLength > 0);

        return new String (res);
      }
    }
    else {
      throw new IllegalArgumentException (
        new StringBuffer().append ("illegal value: ").append (i).toString());
    }
  }

  private final char firstDigit;
  private final int minDigits;
}
