package com.novell.xsl.number;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for formatting numbers.
 */
public final class NumberFormatters {
  private NumberFormatters () {
  }

  /**
   * Adds a formatter for the given token and language.
   *
   * @exception IllegalArgumentException if the token is illegal.
   */
  public static void add (
    String token,
    String lang,
    String sequenceType,
    NumberFormatter fmt)
    throws IllegalArgumentException {

    // Decimal and built-in tokens are rejected because get never consults the language tables for
    // them, so a formatter registered under them could not be reached.
    boolean decimal = isDecimalFormatToken (token);
    if (token == null ||
        token.equals ("") ||
        token.equals ("A") ||
        token.equals ("a") ||
        token.equals ("I") ||
        token.equals ("i") ||
        decimal) {

      throw new IllegalArgumentException (
        new StringBuffer()
          .append ("illegal format token: ")
          .append (token)
          .toString());
    }

    LanguageMap fmtMap = createLanguageMap (lang);
    // A null or "alphabetic" sequence type selects the alphabetic table and any other value
    // selects the traditional one, matching how get reads them.
    fmtMap.setFormatter (
      fmt,
      token,
      sequenceType == null || "alphabetic".equals (sequenceType));
  }

  /**
   * Retrieves a formatter for the given token and language.
   */
  public static NumberFormatter get (
    String token,
    String lang,
    String sequenceType) {

    NumberFormatter fmt = null;

    if (isDecimalFormatToken (token)) {
      fmt = (NumberFormatter)numericMap.get (token);
      if (fmt == null) {
        int len = token.length();
        // The token's last character is the digit one and its length is the minimum width, so
        // "001" gives zero '0' and width 3.
        char firstDigit = (char)(token.charAt (len - 1) - 1);
        fmt = new DecimalNumberFormatter (firstDigit, len);
        numericMap.put (token, fmt);
      }
    }
    else if (token.equals ("A") ||
      token.equals ("a") ||
      token.equals ("I") ||
      token.equals ("i")) {
      // Check for default token.
      fmt = enMap.getFormatter (token, true);
    }
    else {
      // Check for locale-specific token.
      LanguageMap fmtMap = getLanguageMap (lang);
      if (fmtMap != null) {
        fmt = fmtMap.getFormatter (
          token,
          sequenceType == null || "alphabetic".equals (sequenceType));
      }
    }

    if (fmt == null) {
      fmt = defaultFormatter;
    }

    return fmt;
  }

  private static boolean isDecimalFormatToken (String s) {
    if (s == null) {
      return false;
    }

    int len = s.length();
    if (len == 0) {
      return false;
    }

    char ch = s.charAt (len - 1);
    // A decimal token is a digit with value one preceded only by copies of the character just
    // below it, so "1" and "0001" pass while "11" and "0011" fail.
    if (Character.digit (ch, 10) != 1) {
      return false;
    }

    for (int i = 0; i < len - 1; i++) {
      if (s.charAt (i) != ((char)(ch - 1))) {
        return false;
      }
    }

    return true;
  }

  private static LanguageMap createLanguageMap (String lang) {
    // Language keys are upper-cased with Locale.US so registration and lookup ignore case whatever
    // the default locale.
    lang = lang.toUpperCase (Locale.US);
    LanguageMap fmtMap = (LanguageMap)langMap.get (lang);
    if (fmtMap == null) {
      fmtMap = new LanguageMap();
      langMap.put (lang, fmtMap);
    }

    return fmtMap;
  }

  private static LanguageMap getLanguageMap (String lang) {
    lang = lang.toUpperCase (Locale.US);
    LanguageMap fmtMap = (LanguageMap)langMap.get (lang);
    if (fmtMap == null) {
      int index;

      // Fall back to ever shorter language prefixes, e.g. EN-US -> EN.

      while (fmtMap == null && (index = lang.lastIndexOf ('-')) > 0) {
        lang = lang.substring (0, index);
        fmtMap = (LanguageMap)langMap.get (lang);
      }
    }

    return fmtMap;
  }

  private static final HashMap numericMap = new HashMap();
  private static final HashMap langMap = new HashMap();
  private static final LanguageMap enMap = new LanguageMap();
  private static final NumberFormatter
    defaultFormatter = new DecimalNumberFormatter ('0', 1);

  static {
    numericMap.put ("1", defaultFormatter);

    enMap.setFormatter (
      new AlphabeticNumberFormatter ("ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
      "A",
      true);
    enMap.setFormatter (
      new AlphabeticNumberFormatter ("abcdefghijklmnopqrstuvwxyz"),
      "a",
      true);
    enMap.setFormatter (
      new RomanNumberFormatter (false),
      "I",
      true);
    enMap.setFormatter (
      new RomanNumberFormatter (true),
      "i",
      true);

    // Set the mapping for the two default languages.

    langMap.put ("EN", enMap);
    // EN and EN-US share one LanguageMap, so a formatter added for either language is visible
    // under both.
    langMap.put ("EN-US", enMap);
  }

  /**
   * Holds two lazily created token tables per language, chosen by the alphabetic flag; a missing
   * table makes getFormatter return null.
   */
  private static class LanguageMap {
    public NumberFormatter getFormatter (String token, boolean alphabetic) {
      if (alphabetic) {
        return alphabeticFormatters != null ?
          (NumberFormatter)alphabeticFormatters.get (token) : null;
      }
      else {
        return traditionalFormatters != null ?
          (NumberFormatter)traditionalFormatters.get (token) : null;
      }
    }

    public void setFormatter (
      NumberFormatter fmt,
      String token,
      boolean alphabetic) {

      if (alphabetic) {
        if (alphabeticFormatters == null) {
          alphabeticFormatters = new HashMap();
        }
        alphabeticFormatters.put (token, fmt);
      }
      else {
        if (traditionalFormatters == null) {
          traditionalFormatters = new HashMap();
        }
        traditionalFormatters.put (token, fmt);
      }
    }

    private Map alphabeticFormatters = null;
    private Map traditionalFormatters = null;
  }
}
