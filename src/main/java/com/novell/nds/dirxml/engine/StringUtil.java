package com.novell.nds.dirxml.engine;

import java.io.IOException;
import java.util.Comparator;

public class StringUtil
{
    /**
     * Return the contents of the specifed String converted to upper or lower case
     * in an encoding-safe manner.
     *
     * @param s the String to convert
     * @return the converted String
     */
    public static String toUpperCaseChars(String s)
    {
        // Each char is mapped individually with Character, so the result always has the same
        // length as the input, unlike String.toUpperCase, which can expand characters.
        int length = s.length();
        char[] chars = new char[length];
        for (int i = 0; i < length; ++i)
            chars[i] = Character.toUpperCase(s.charAt(i));
        return new String(chars);
    }

    public static String toLowerCaseChars(String s)
    {
        int length = s.length();
        char[] chars = new char[length];
        for (int i = 0; i < length; ++i)
            chars[i] = Character.toLowerCase(s.charAt(i));
        return new String(chars);
    }

    /**
     * Determine if the specified chars are equal, ignoring case - ie. same as:
     * <pre>a.equalsIgnoreCase(b)</pre>
     *
     * @param a the first char
     * @param b the second char
     * @return true if the characters are equal.
     */
    public static boolean equalIgnoreCase(char a, char b)
    {
        // Upper-casing alone misses some pairs, so a second comparison of the lower-cased upper
        // forms catches them, the same two-step test String.equalsIgnoreCase applies.
        if (a != b)
        {
            char ua = Character.toUpperCase(a);
            char ub = Character.toUpperCase(b);
            if (ua != ub)
            {
                /*
                 * Some Unicode characters do not map consistently to upper case.
                 * Therefore, check to see if the up-cased values lower-case to the same char.
                 */
                if (Character.toLowerCase(ua) != Character.toLowerCase(ub))
                    return false;
                // return true at the end of this method.
            }
        }
        return true;
    }

    /**
     * Search for a char in a String ignoring case.
     *
     * @param s the String to search
     * @param ch the char to locate
     * @return the index of the located char, or -1.
     */
    public static int indexOfIgnoreCase(String s, char ch)
    {
        return indexOfIgnoreCase(s, ch, 0);
    }

    /**
     * Search for a char in a String, starting at the specified index, ignoring case.
     *
     * @param s the String to search
     * @param ch the char to locate
     * @param fromIndex the index to start searching at
     * @return the index of the located char, or -1.
     */
    public static int indexOfIgnoreCase(String s, char ch, int fromIndex)
    {
        int length = s.length();
        if (fromIndex < 0)
            fromIndex = 0;
        for (int i = fromIndex; i < length; ++i)
            if (equalIgnoreCase(s.charAt(i), ch))
                return i;
        return -1;
    }

    /**
     * Search for a String in a String ignoring case.
     *
     * @param s the String to search
     * @param subString the String to locate
     * @return the index of the located String, or -1.
     */
    public static int indexOfIgnoreCase(String s, String subString)
    {
        return indexOfIgnoreCase(s, subString, 0);
    }

    /**
     * Search for a String in a String, starting at the specified index, ignoring case.
     *
     * @param s the String to search
     * @param subString the String to locate
     * @param fromIndex the index to start searching at
     * @return the index of the located String, or -1.
     */
    public static int indexOfIgnoreCase(String s, String subString, int fromIndex)
    {
        int length = s.length();
        int subStringLength = subString.length();
        // Checked before clamping a negative fromIndex; a negative start with a long needle is
        // therefore accepted here and then clamped to 0.
        if (subStringLength + fromIndex > length)
            return -1;
        if (fromIndex >= length)
            return subStringLength == 0 ? length : -1;
        if (fromIndex < 0)
            fromIndex = 0;

        if (subStringLength == 0)
            return fromIndex;

        int maxIndex = length - subStringLength;
        for (int i = fromIndex; i <= maxIndex; ++i)
            if (s.regionMatches(true, i, subString, 0, subStringLength))
                return i;
        return -1;
    }

    /**
     * Determine if the specified String starts with another specified String, ignoring case.
     *
     * @param s the base String to examine
     * @param subString the String to search for in the base String
     * @return true if the base String starts with the sub String.
     */
    public static boolean startsWithIgnoreCase(String s, String subString)
    {
        int length = s.length();
        int subStringLength = subString.length();
        if (subStringLength > length)
            return false;
        return s.regionMatches(true, 0, subString, 0, subStringLength);
    }

    /**
     * Determine if the specified String ends with another specified String, ignoring case.
     *
     * @param s the base String to examine
     * @param subString the String to search for in the base String
     * @return true if the base String ends with the sub String.
     */
    public static boolean endsWithIgnoreCase(String s, String subString)
    {
        int length = s.length();
        int subStringLength = subString.length();
        if (subStringLength > length)
            return false;
        return s.regionMatches(true, length - subStringLength, subString, 0, subStringLength);
    }

    /**
     * Returns a substring given an offset and a length,
     * including offset and length normalization for negative values.
     *
     * @param s the base String
     * @param offset the start index for the substring
     * @param length the length of the substring
     * @return the selected substring
     * @see String#substring
     */
    public static String substring(String s, int offset, int length)
    {
        int strLength = s.length();

        if (length < 0)
        {
            // A negative length counts back from the end plus one: for "hello", -1 gives 5 (to the
            // end) and -2 gives 4.
            length = strLength + 1 + length;
            if (length < 0)
                length = 0;
        }

        if (offset < 0)
        {
            // A negative offset counts from the end: -2 on "hello" starts at index 3; below
            // -length it clamps to 0.
            offset += strLength;
            if (offset < 0)
                offset = 0;
        }

        // end is clipped to the string length, but an offset past the end still throws from
        // substring.
        int end = offset + length;
        if (end > strLength)
            end = strLength;

        return s.substring(offset, end);
    }

    /**
     * Return the section of the specified String that appears before the specified separator.
     *
     * @param s the String to examine
     * @param separator the separator String
     * @return the section before the separator - empty if separator doesn't exist; never null
     */
    public static String substringBefore(String s, String separator)
    {
        int separatorStart = s.indexOf(separator);
        // A missing separator yields "" rather than the whole string.
        if (separatorStart == -1)
            return "";
        return s.substring(0, separatorStart);
    }
    
    /**
     * Return the section of the specified String that appears before the specified separator.
     * Matching ignores case.
     *
     * @param s the String to examine
     * @param separator the separator String
     * @return the section before the separator - empty if separator doesn't exist; never null
     */
    public static String substringBeforeIgnoreCase(String s, String separator)
    {
        int separatorStart = indexOfIgnoreCase(s, separator);
        if (separatorStart == -1)
            return "";
        return s.substring(0, separatorStart);
    }

    /**
     * Return the section of the specified String that appears after the specified separator.
     *
     * @param s the String to examine
     * @param separator the separator String
     * @return the section after the separator - empty if separator doesn't exist; never null
     */
    public static String substringAfter(String s, String separator)
    {
        int separatorStart = s.indexOf(separator);
        if (separatorStart == -1)
            return "";
        return s.substring(separatorStart + separator.length());
    }

    /**
     * Return the section of the specified String that appears after the specified separator.
     * Matching ignores case.
     *
     * @param s the String to examine
     * @param separator the separator String
     * @return the section after the separator - empty if separator doesn't exist; never null
     */
    public static String substringAfterIgnoreCase(String s, String separator)
    {
        int separatorStart = indexOfIgnoreCase(s, separator);
        if (separatorStart == -1)
            return "";
        return s.substring(separatorStart + separator.length());
    }

    private static class CaseIgnoreComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            // Any objects are compared through toString, so they need not be Strings; null
            // elements throw.
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    }

    /**
     * A stateless comparator, so a single shared instance serves every caller.
     */
    private static CaseIgnoreComparator caseIgnoreComparator = new CaseIgnoreComparator();

    /**
     * Return a Comparator that ignores case.
     *
     * @return a Comparator whose compare method compares Strings while ignoring case
     */
    public static Comparator getCaseIgnoreComparator()
    {
        return caseIgnoreComparator;
    }

    /**
     * Converts the byte array into a string representative of a GUID used by DS
     *
     * @param bytes    bytes to convert
     * @return         string
     * @throws IOException if an I/O error occurs
     */
    public static String GUIDToString(byte[] bytes) throws IOException
    {
        // use a hexadecimal encoding
        String encoded = encodeAsciiHex(bytes);

        StringBuffer buffer = new StringBuffer();

        buffer.append('{');
        // cheap reverse()
        buffer.append(encoded.substring(6, 8));
        buffer.append(encoded.substring(4, 6));
        buffer.append(encoded.substring(2, 4));
        buffer.append(encoded.substring(0, 2));
        buffer.append('-');
        buffer.append(encoded.substring(10, 12));
        buffer.append(encoded.substring(8, 10));
        buffer.append('-');
        buffer.append(encoded.substring(14, 16));
        buffer.append(encoded.substring(12, 14));
        buffer.append('-');
        buffer.append(encoded.substring(16, 20));
        buffer.append('-');
        buffer.append(encoded.substring(20));
        buffer.append('}');

        return buffer.toString();
    }

    public static byte[] stringToGUID(String guid) throws IOException
    {
        // reorder the hex pairs of the braced GUID string back into byte order
        StringBuffer buffer = new StringBuffer();
        buffer.append(guid.substring(7, 9));
        buffer.append(guid.substring(5, 7));
        buffer.append(guid.substring(3, 5));
        buffer.append(guid.substring(1, 3));
        buffer.append(guid.substring(12, 14));
        buffer.append(guid.substring(10, 12));
        buffer.append(guid.substring(17, 19));
        buffer.append(guid.substring(15, 17));
        buffer.append(guid.substring(20, 24));
        buffer.append(guid.substring(25, 37));

        return decodeAsciiHex(buffer.toString());
    }

    public static byte[] decodeAsciiHex(String ascii)
    {
        // The tables are indexed from '0', so letters must be upper case: 'A' minus '0' is 17,
        // which maps to 10.
        ascii = ascii.toUpperCase();

        int asciiLength = ascii.length();
        byte[] binary = new byte[asciiLength / 2];
        for (int dst = 0, src = 0; src < asciiLength; src += 2)
        {
            // Characters outside 0-9 and A-F index zeros or run off the table and throw; an odd
            // length throws on the final charAt.
            binary[dst++] = (byte) (
                asciiToBinHi[ascii.charAt(src) - '0']
                + asciiToBinLo[ascii.charAt(src + 1) - '0']);
        }

        return binary;
    }

    public static String encodeAsciiHex(byte[] binary)
    {
        StringBuffer buffer = new StringBuffer(binary.length * 2);
        for (int i = 0; i < binary.length; ++i)
        {
            byte b = binary[i];
            // The mask after the shift strips sign extension, so a byte of -1 encodes as FF.
            buffer.append(binToAscii[(b >> 4) & 0xf]);
            buffer.append(binToAscii[b & 0xf]);
        }
        return buffer.toString();
    }

    private static final char[] binToAscii = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    private static final int[] asciiToBinLo = {
         0,  1,  2,  3,  4,  5,  6,  7,  8,  9,
         0,  0,  0,  0,  0,  0, 0,  10, 11, 12,
        13, 14, 15,
    };

    private static final int[] asciiToBinHi = {
          0,  16,  32,  48,  64,  80,  96, 112, 128, 144,
          0,   0,   0,   0,   0,   0,   0, 160, 176, 192,
        208, 224, 240,
    };
}
