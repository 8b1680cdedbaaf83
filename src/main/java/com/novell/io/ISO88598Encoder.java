package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-8 (Latin/Hebrew) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 * Bytes the character set leaves undefined (36 of them) hold '\u0000', which the encoder
 * never looks up, so they map no character.
 *
 * @see ISO8859Encoder
 */
public class ISO88598Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-8";

    public ISO88598Encoder()
    {
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-8 encoding string.
     *
     * @see #NAME
     */
    public String getEncoding()
    {
        return NAME;
    }

    /**
     * Characters of bytes 0xA0 to 0xFF.
     */
    private static final char[] MAP = {
        '\u00A0', '\u0000', '\u00A2', '\u00A3', '\u00A4', '\u00A5', '\u00A6', '\u00A7', // 0xA0
        '\u00A8', '\u00A9', '\u00D7', '\u00AB', '\u00AC', '\u00AD', '\u00AE', '\u00AF', // 0xA8
        '\u00B0', '\u00B1', '\u00B2', '\u00B3', '\u00B4', '\u00B5', '\u00B6', '\u00B7', // 0xB0
        '\u00B8', '\u00B9', '\u00F7', '\u00BB', '\u00BC', '\u00BD', '\u00BE', '\u0000', // 0xB8
        '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', // 0xC0
        '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', // 0xC8
        '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', // 0xD0
        '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u2017', // 0xD8
        '\u05D0', '\u05D1', '\u05D2', '\u05D3', '\u05D4', '\u05D5', '\u05D6', '\u05D7', // 0xE0
        '\u05D8', '\u05D9', '\u05DA', '\u05DB', '\u05DC', '\u05DD', '\u05DE', '\u05DF', // 0xE8
        '\u05E0', '\u05E1', '\u05E2', '\u05E3', '\u05E4', '\u05E5', '\u05E6', '\u05E7', // 0xF0
        '\u05E8', '\u05E9', '\u05EA', '\u0000', '\u0000', '\u200E', '\u200F', '\u0000' // 0xF8
    };
}
