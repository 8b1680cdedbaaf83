package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-4 (Latin-4 (North European)) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 *
 * @see ISO8859Encoder
 */
public class ISO88594Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-4";

    /**
     * Every instance passes the same static MAP. It holds 96 entries, one per byte from 0xA0 to
     * 0xFF; index 8, for example, is byte 0xA8.
     */
    public ISO88594Encoder()
    {
        // MAP is declared below, but a static field is set when the class is initialized, so it is
        // already filled when any constructor runs.
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-4 encoding string.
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
        '\u00A0', '\u0104', '\u0138', '\u0156', '\u00A4', '\u0128', '\u013B', '\u00A7', // 0xA0
        '\u00A8', '\u0160', '\u0112', '\u0122', '\u0166', '\u00AD', '\u017D', '\u00AF', // 0xA8
        '\u00B0', '\u0105', '\u02DB', '\u0157', '\u00B4', '\u0129', '\u013C', '\u02C7', // 0xB0
        '\u00B8', '\u0161', '\u0113', '\u0123', '\u0167', '\u014A', '\u017E', '\u014B', // 0xB8
        '\u0100', '\u00C1', '\u00C2', '\u00C3', '\u00C4', '\u00C5', '\u00C6', '\u012E', // 0xC0
        '\u010C', '\u00C9', '\u0118', '\u00CB', '\u0116', '\u00CD', '\u00CE', '\u012A', // 0xC8
        '\u0110', '\u0145', '\u014C', '\u0136', '\u00D4', '\u00D5', '\u00D6', '\u00D7', // 0xD0
        '\u00D8', '\u0172', '\u00DA', '\u00DB', '\u00DC', '\u0168', '\u016A', '\u00DF', // 0xD8
        '\u0101', '\u00E1', '\u00E2', '\u00E3', '\u00E4', '\u00E5', '\u00E6', '\u012F', // 0xE0
        '\u010D', '\u00E9', '\u0119', '\u00EB', '\u0117', '\u00ED', '\u00EE', '\u012B', // 0xE8
        '\u0111', '\u0146', '\u014D', '\u0137', '\u00F4', '\u00F5', '\u00F6', '\u00F7', // 0xF0
        '\u00F8', '\u0173', '\u00FA', '\u00FB', '\u00FC', '\u0169', '\u016B', '\u02D9' // 0xF8
    };
}
