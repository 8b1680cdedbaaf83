package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-5 (Latin/Cyrillic) byte
 * sequences. Characters up to U+007E are encoded as themselves; the table
 * below gives the characters of bytes 0xA0 to 0xFF.
 *
 * @see ISO8859Encoder
 */
public class ISO88595Encoder
    extends ISO8859Encoder
{
    /**
     * The standard encoding name.
     */
    public final static String NAME = "ISO-8859-5";

    /**
     * Every instance passes the same static MAP. It holds 96 entries, one per byte from 0xA0 to
     * 0xFF; index 8, for example, is byte 0xA8.
     */
    public ISO88595Encoder()
    {
        // MAP is declared below, but a static field is set when the class is initialized, so it is
        // already filled when any constructor runs.
        super( MAP );
    }

    /**
     * Returns the primary ISO-8859-5 encoding string.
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
        '\u00A0', '\u0401', '\u0402', '\u0403', '\u0404', '\u0405', '\u0406', '\u0407', // 0xA0
        '\u0408', '\u0409', '\u040A', '\u040B', '\u040C', '\u00AD', '\u040E', '\u040F', // 0xA8
        '\u0410', '\u0411', '\u0412', '\u0413', '\u0414', '\u0415', '\u0416', '\u0417', // 0xB0
        '\u0418', '\u0419', '\u041A', '\u041B', '\u041C', '\u041D', '\u041E', '\u041F', // 0xB8
        '\u0420', '\u0421', '\u0422', '\u0423', '\u0424', '\u0425', '\u0426', '\u0427', // 0xC0
        '\u0428', '\u0429', '\u042A', '\u042B', '\u042C', '\u042D', '\u042E', '\u042F', // 0xC8
        '\u0430', '\u0431', '\u0432', '\u0433', '\u0434', '\u0435', '\u0436', '\u0437', // 0xD0
        '\u0438', '\u0439', '\u043A', '\u043B', '\u043C', '\u043D', '\u043E', '\u043F', // 0xD8
        '\u0440', '\u0441', '\u0442', '\u0443', '\u0444', '\u0445', '\u0446', '\u0447', // 0xE0
        '\u0448', '\u0449', '\u044A', '\u044B', '\u044C', '\u044D', '\u044E', '\u044F', // 0xE8
        '\u2116', '\u0451', '\u0452', '\u0453', '\u0454', '\u0455', '\u0456', '\u0457', // 0xF0
        '\u0458', '\u0459', '\u045A', '\u045B', '\u045C', '\u00A7', '\u045E', '\u045F' // 0xF8
    };
}
