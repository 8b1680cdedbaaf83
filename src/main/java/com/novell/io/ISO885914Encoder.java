package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-14 (Latin-8 (Celtic)) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 *
 * @see ISO8859Encoder
 */
public class ISO885914Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-14";

    /**
     * Every instance passes the same static MAP. It holds 96 entries, one per byte from 0xA0 to
     * 0xFF; index 8, for example, is byte 0xA8.
     */
    public ISO885914Encoder()
    {
        // MAP is declared below, but a static field is set when the class is initialized, so it is
        // already filled when any constructor runs.
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-14 encoding string.
     *
     * @see #NAME
     */
    public String getEncoding()
    {
        // This is the same constant as NAME, so code comparing encoding names can use either.
        return NAME;
    }

    /**
     * Characters of bytes 0xA0 to 0xFF.
     */
    private static final char[] MAP = {
        '\u00A0', '\u1E02', '\u1E03', '\u00A3', '\u010A', '\u010B', '\u1E0A', '\u00A7', // 0xA0
        '\u1E80', '\u00A9', '\u1E82', '\u1E0B', '\u1EF2', '\u00AD', '\u00AE', '\u0178', // 0xA8
        '\u1E1E', '\u1E1F', '\u0120', '\u0121', '\u1E40', '\u1E41', '\u00B6', '\u1E56', // 0xB0
        '\u1E81', '\u1E57', '\u1E83', '\u1E60', '\u1EF3', '\u1E84', '\u1E85', '\u1E61', // 0xB8
        '\u00C0', '\u00C1', '\u00C2', '\u00C3', '\u00C4', '\u00C5', '\u00C6', '\u00C7', // 0xC0
        '\u00C8', '\u00C9', '\u00CA', '\u00CB', '\u00CC', '\u00CD', '\u00CE', '\u00CF', // 0xC8
        '\u0174', '\u00D1', '\u00D2', '\u00D3', '\u00D4', '\u00D5', '\u00D6', '\u1E6A', // 0xD0
        '\u00D8', '\u00D9', '\u00DA', '\u00DB', '\u00DC', '\u00DD', '\u0176', '\u00DF', // 0xD8
        '\u00E0', '\u00E1', '\u00E2', '\u00E3', '\u00E4', '\u00E5', '\u00E6', '\u00E7', // 0xE0
        '\u00E8', '\u00E9', '\u00EA', '\u00EB', '\u00EC', '\u00ED', '\u00EE', '\u00EF', // 0xE8
        '\u0175', '\u00F1', '\u00F2', '\u00F3', '\u00F4', '\u00F5', '\u00F6', '\u1E6B', // 0xF0
        '\u00F8', '\u00F9', '\u00FA', '\u00FB', '\u00FC', '\u00FD', '\u0177', '\u00FF' // 0xF8
    };
}
