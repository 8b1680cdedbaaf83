package com.novell.xsl.number;

/**
 * Formats integers for the xsl:number element.
 */
public interface NumberFormatter {
  /**
   * Returns the number formatted as a string.
   *
   * @param i the integer to be formatted.
   * @exception IllegalArgumentException the number lies outside the
   * allowed range.
   */
  public String format (int i)
    throws IllegalArgumentException ;
}
