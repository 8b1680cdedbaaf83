package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-7 (Latin/Greek) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 * Bytes the character set leaves undefined (3 of them) hold '\u0000', which the encoder
 * never looks up, so they map no character.
 *
 * @see ISO8859Encoder
 */
public class ISO88597Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-7";

    public ISO88597Encoder()
    {
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-7 encoding string.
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
        '\u00A0', '\u2018', '\u2019', '\u00A3', '\u20AC', '\u20AF', '\u00A6', '\u00A7', // 0xA0
        '\u00A8', '\u00A9', '\u037A', '\u00AB', '\u00AC', '\u00AD', '\u0000', '\u2015', // 0xA8
        '\u00B0', '\u00B1', '\u00B2', '\u00B3', '\u0384', '\u0385', '\u0386', '\u00B7', // 0xB0
        '\u0388', '\u0389', '\u038A', '\u00BB', '\u038C', '\u00BD', '\u038E', '\u038F', // 0xB8
        '\u0390', '\u0391', '\u0392', '\u0393', '\u0394', '\u0395', '\u0396', '\u0397', // 0xC0
        '\u0398', '\u0399', '\u039A', '\u039B', '\u039C', '\u039D', '\u039E', '\u039F', // 0xC8
        '\u03A0', '\u03A1', '\u0000', '\u03A3', '\u03A4', '\u03A5', '\u03A6', '\u03A7', // 0xD0
        '\u03A8', '\u03A9', '\u03AA', '\u03AB', '\u03AC', '\u03AD', '\u03AE', '\u03AF', // 0xD8
        '\u03B0', '\u03B1', '\u03B2', '\u03B3', '\u03B4', '\u03B5', '\u03B6', '\u03B7', // 0xE0
        '\u03B8', '\u03B9', '\u03BA', '\u03BB', '\u03BC', '\u03BD', '\u03BE', '\u03BF', // 0xE8
        '\u03C0', '\u03C1', '\u03C2', '\u03C3', '\u03C4', '\u03C5', '\u03C6', '\u03C7', // 0xF0
        '\u03C8', '\u03C9', '\u03CA', '\u03CB', '\u03CC', '\u03CD', '\u03CE', '\u0000' // 0xF8
    };
}
