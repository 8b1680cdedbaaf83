package com.novell.io;

/**
 * A character encoder for the ASCII (US-ASCII) character encoding.
 * <p>
 * Instances of this class can encode Unicode characters into
 * ASCII byte sequences.
 * <p>
 * ASCII can only encode 7-bit values.
 * <p>
 * Unicode will only be encoded where the Unicode code point value is equal to
 * the corresponding ASCII code point value.  You can determine whether the
 * characters in a string are 7-bit ASCII with the following code:
 * <code><pre>
 *
 * boolean is7Bit( char[] chars )
 * {
 *     for( int i = 0; i &lt; chars.length; i++ )
 *         if( chars[i] &gt; 127 )
 *             return false;
 *     return true;
 * }
 * </pre></code>
 *
 * @see CharEncoder
 * @see CharEncoder#getEncoder( java.lang.String )
 */
public class ASCIIEncoder extends CharEncoder
{
    /** 
     * The standard encoding name. 
     */
    public final static String NAME = "US-ASCII";
    /** 
     * The secondary encoding name for this encoding method.
     */
    public final static String NAME_SECONDARY = "ASCII";

//------------------------------------------------------------------------------
    /**
     * Encodes an array of Unicode characters into a sequence of bytes
     * representing the ASCII (US-ASCII) encoding of the characters.
     *
     * @param chars the array of Unicode characters to encode
     * @param cOffset the index in chars of the first character to encode
     * @param cLength the number of characters to encode
     * @param buffer the array into which the bytes will be written
     * @param bOffset the offset in the output buffer at which to start writing bytes
     * @return the number of bytes written to the buffer
     */
    public int encodeChars( char[] chars, int cOffset, int cLength,
                            byte[] buffer, int bOffset )
        throws CharEncodingException, EncodingBufferFullException
    {
        char c;
        // eIdx is exclusive; the loop reads chars[cOffset] through chars[eIdx - 1], so cLength of
        // zero writes nothing and returns 0.
        int eIdx = cOffset + cLength;
        int bIdx = bOffset;

        for( int i = cOffset; i < eIdx; i++ )
        {
            c = chars[i];

            // Only code points 0 through 0x7F pass, and for them the char value equals the byte
            // value, so a plain cast is enough.
            if( c <= 0x7F )
                if( bIdx < buffer.length )
                    buffer[bIdx++] = (byte)c;
                else
                    throw new EncodingBufferFullException( bIdx, i );
            else if( (c >= 0xD800) && (c < 0xDC00) && (i + 1 < eIdx) )
                throw new CharEncodingException( (c - 0xD800) * 0x400 +
                                                 chars[++i] - 0xDC00 + 0x10000,
                                                 i, bIdx );
            else
                throw new CharEncodingException( c & 0xFFFF, i, bIdx );
        }

        return bIdx - bOffset;
    }

//------------------------------------------------------------------------------
    /**
     * Encode a Unicode character into a sequence of bytes
     * representing that character in the ASCII (US-ASCII) encoding. 
     *
     * @param codePoint the Unicode code point representing the character 
     * @param buffer the byte array into which the encoded character will be written.
     * @param offset the offset in the buffer at which to begin writing.
     * @return the number of bytes written to the buffer
     */
    public int encodeChar( int codePoint, byte[] buffer, int offset )
        throws CharEncodingException, EncodingBufferFullException
    {
        // Negative code points also pass this test and are written as their low byte by the cast.
        if( codePoint <= 0x7F )
        {
            if( offset < buffer.length )
            {
                buffer[offset] = (byte)codePoint;
                return 1;
            }
            else
                throw new EncodingBufferFullException( offset, 0 );
        }
        else
            throw new CharEncodingException( codePoint, 0, offset );
    }

//------------------------------------------------------------------------------
    /**
     * Returns the primary ASCII encoding string.
     *
     * @see #NAME
     * @see #NAME_SECONDARY
     */
    public String getEncoding()
    {
        return NAME;
    }
}
