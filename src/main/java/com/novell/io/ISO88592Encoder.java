package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-2 (Latin-2 (Central European)) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 *
 * @see ISO8859Encoder
 */
public class ISO88592Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-2";

    /**
     * Every instance passes the same static MAP. It holds 96 entries, one per byte from 0xA0 to
     * 0xFF; index 8, for example, is byte 0xA8.
     */
    public ISO88592Encoder()
    {
        // MAP is declared below, but a static field is set when the class is initialized, so it is
        // already filled when any constructor runs.
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-2 encoding string.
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
        '\u00A0', '\u0104', '\u02D8', '\u0141', '\u00A4', '\u013D', '\u015A', '\u00A7', // 0xA0
        '\u00A8', '\u0160', '\u015E', '\u0164', '\u0179', '\u00AD', '\u017D', '\u017B', // 0xA8
        '\u00B0', '\u0105', '\u02DB', '\u0142', '\u00B4', '\u013E', '\u015B', '\u02C7', // 0xB0
        '\u00B8', '\u0161', '\u015F', '\u0165', '\u017A', '\u02DD', '\u017E', '\u017C', // 0xB8
        '\u0154', '\u00C1', '\u00C2', '\u0102', '\u00C4', '\u0139', '\u0106', '\u00C7', // 0xC0
        '\u010C', '\u00C9', '\u0118', '\u00CB', '\u011A', '\u00CD', '\u00CE', '\u010E', // 0xC8
        '\u0110', '\u0143', '\u0147', '\u00D3', '\u00D4', '\u0150', '\u00D6', '\u00D7', // 0xD0
        '\u0158', '\u016E', '\u00DA', '\u0170', '\u00DC', '\u00DD', '\u0162', '\u00DF', // 0xD8
        '\u0155', '\u00E1', '\u00E2', '\u0103', '\u00E4', '\u013A', '\u0107', '\u00E7', // 0xE0
        '\u010D', '\u00E9', '\u0119', '\u00EB', '\u011B', '\u00ED', '\u00EE', '\u010F', // 0xE8
        '\u0111', '\u0144', '\u0148', '\u00F3', '\u00F4', '\u0151', '\u00F6', '\u00F7', // 0xF0
        '\u0159', '\u016F', '\u00FA', '\u0171', '\u00FC', '\u00FD', '\u0163', '\u02D9' // 0xF8
    };
}
