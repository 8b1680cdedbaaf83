package com.novell.io;

/**
 * Converts sequences of Unicode characters to ISO 8859-1 byte 
 * sequences.
 *
 * <p>The following Unicode characters can be encoded into a
 * single ISO 8859-1 character:
 * <div align="center">
 * <table border="1" cellpadding="4" cellspacing="0">
 * <tr valign="top"><th>Unicode Subrange</th><th>ISO 8859-1 Character Set</th></tr>
 * <tr valign="top"><td>U+0000 - U+007F</td><td>Basic Latin (US-ASCII) characters</td></tr>
 * <tr valign="top"><td>U+0080 - U+00FF</td><td>Supplemental Latin characters</td></tr>
 * </table>
 * </div>
 * </p>
 *
 * @see CharEncoder
 */
public class ISO88591Encoder
    extends CharEncoder
{
    /** 
     * The standard encoding name. 
     */
    public final static String NAME = "ISO-8859-1";

//------------------------------------------------------------------------------
    /**
     * Encodes an array of Unicode characters into a sequence of bytes
     * representing the ISO-8859-1 encoding of the characters.
     *
     * @param chars the array of Unicode characters to encode.  
     * @param cOffset the index in chars of the beginning of characters to encode.  
     * @param cLength the number of characters in chars to encode
     * @param buffer the array into which the bytes will be written.
     * @param bOffset the index in buffer at which to begin storing bytes.
     * @return the number of bytes written to the buffer
     * @exception CharEncodingException An unrepresentable character was encountered
     * @exception EncodingBufferFullException The buffer has no room for
     *  further bytes
     */
    public int encodeChars( char[] chars, int cOffset, int cLength,
                            byte[] buffer, int bOffset )
        throws CharEncodingException, EncodingBufferFullException
    {
        char c;
        int eIdx = cOffset + cLength;
        int bIdx = bOffset;

        for( int i = cOffset; i < eIdx; i++ )
        {
            c = chars[i];
            // Chars 0 through 0xFF map to the byte of the same value.
            if( c <= 0xFF )
            {
                if( bIdx < buffer.length )
                    buffer[bIdx++] = (byte)c;
                else
                    throw new EncodingBufferFullException( bIdx, i );
            }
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
     * representing that character in the ISO-8859-1 encoding. 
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
        if( codePoint <= 0xFF )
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
     * Returns the primary ISO-8859-1 encoding string.
     *
     * @see #NAME
     */
    public String getEncoding()
    {
        return NAME;
    }
}
