package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-3 (Latin-3 (South European)) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 * Bytes the character set leaves undefined (7 of them) hold '\u0000', which the encoder
 * never looks up, so they map no character.
 *
 * @see ISO8859Encoder
 */
public class ISO88593Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-3";

    public ISO88593Encoder()
    {
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-3 encoding string.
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
        '\u00A0', '\u0126', '\u02D8', '\u00A3', '\u00A4', '\u0000', '\u0124', '\u00A7', // 0xA0
        '\u00A8', '\u0130', '\u015E', '\u011E', '\u0134', '\u00AD', '\u0000', '\u017B', // 0xA8
        '\u00B0', '\u0127', '\u00B2', '\u00B3', '\u00B4', '\u00B5', '\u0125', '\u00B7', // 0xB0
        '\u00B8', '\u0131', '\u015F', '\u011F', '\u0135', '\u00BD', '\u0000', '\u017C', // 0xB8
        '\u00C0', '\u00C1', '\u00C2', '\u0000', '\u00C4', '\u010A', '\u0108', '\u00C7', // 0xC0
        '\u00C8', '\u00C9', '\u00CA', '\u00CB', '\u00CC', '\u00CD', '\u00CE', '\u00CF', // 0xC8
        '\u0000', '\u00D1', '\u00D2', '\u00D3', '\u00D4', '\u0120', '\u00D6', '\u00D7', // 0xD0
        '\u011C', '\u00D9', '\u00DA', '\u00DB', '\u00DC', '\u016C', '\u015C', '\u00DF', // 0xD8
        '\u00E0', '\u00E1', '\u00E2', '\u0000', '\u00E4', '\u010B', '\u0109', '\u00E7', // 0xE0
        '\u00E8', '\u00E9', '\u00EA', '\u00EB', '\u00EC', '\u00ED', '\u00EE', '\u00EF', // 0xE8
        '\u0000', '\u00F1', '\u00F2', '\u00F3', '\u00F4', '\u0121', '\u00F6', '\u00F7', // 0xF0
        '\u011D', '\u00F9', '\u00FA', '\u00FB', '\u00FC', '\u016D', '\u015D', '\u02D9' // 0xF8
    };
}
