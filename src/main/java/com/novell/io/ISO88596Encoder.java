package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-6 (Latin/Arabic) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 * Bytes the character set leaves undefined (45 of them) hold '\u0000', which the encoder
 * never looks up, so they map no character.
 *
 * @see ISO8859Encoder
 */
public class ISO88596Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-6";

    public ISO88596Encoder()
    {
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-6 encoding string.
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
        '\u00A0', '\u0000', '\u0000', '\u0000', '\u00A4', '\u0000', '\u0000', '\u0000', // 0xA0
        '\u0000', '\u0000', '\u0000', '\u0000', '\u060C', '\u00AD', '\u0000', '\u0000', // 0xA8
        '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', // 0xB0
        '\u0000', '\u0000', '\u0000', '\u061B', '\u0000', '\u0000', '\u0000', '\u061F', // 0xB8
        '\u0000', '\u0621', '\u0622', '\u0623', '\u0624', '\u0625', '\u0626', '\u0627', // 0xC0
        '\u0628', '\u0629', '\u062A', '\u062B', '\u062C', '\u062D', '\u062E', '\u062F', // 0xC8
        '\u0630', '\u0631', '\u0632', '\u0633', '\u0634', '\u0635', '\u0636', '\u0637', // 0xD0
        '\u0638', '\u0639', '\u063A', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', // 0xD8
        '\u0640', '\u0641', '\u0642', '\u0643', '\u0644', '\u0645', '\u0646', '\u0647', // 0xE0
        '\u0648', '\u0649', '\u064A', '\u064B', '\u064C', '\u064D', '\u064E', '\u064F', // 0xE8
        '\u0650', '\u0651', '\u0652', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', // 0xF0
        '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000' // 0xF8
    };
}
