package com.novell.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Converts sequences of Unicode characters to bytes using a
 * java.nio.charset.CharsetEncoder.
 *
 * @see ASCIIEncoder
 */
class EncoderWrapper
    extends CharEncoder
{
    protected CharsetEncoder        encoder;

//------------------------------------------------------------------------------

    EncoderWrapper( CharsetEncoder enc )
    {
        encoder = enc;
        // Unmappable input is reported as an error so handleResult can turn it into
        // CharEncodingException.
        encoder.onUnmappableCharacter( CodingErrorAction.REPORT );
    }

//------------------------------------------------------------------------------
    private void handleResult( CharBuffer in, ByteBuffer out, CoderResult res )
        throws CharEncodingException, EncodingBufferFullException
    {
        if( res.isOverflow() )
        {
            // Overflow gives the positions reached, so a caller can flush and resume from
            // in.position().
            throw new EncodingBufferFullException( out.position(), in.position() );
        }
        else if( res.isUnmappable() || res.isMalformed() )
        {
            int         cIdx, ch;

            // --- Get the offending character --- 
            cIdx = in.position();
            // in.get(int) is an absolute read relative to the buffer, so the position is
            // unchanged.
            ch = in.get( cIdx );

            // --- Check for a surrogate --- 
            if( ch >= 0xD800 && ch < 0xDC00 && in.limit() - cIdx > 1
                && in.get( cIdx + 1 ) >= 0xDC00 && in.get( cIdx + 1 ) < 0xE000 )
            {
                // Combines the high surrogate with the char after it into one code point.
                ch = (ch - 0xD800) * 0x400 + (int)in.get( cIdx + 1 ) - 0xDC00 + 0x10000;
            }
            
            throw new CharEncodingException( ch, cIdx, out.position() );
        }
    }

//------------------------------------------------------------------------------
    /**
     * Encodes an array of Unicode characters to bytes according to the
     * current character encoding.
     * <p>
     * If it is important that all characters are encoded,
     * then the <code>byte[]</code> buffer used to encode the characters
     * must be as long as the <code>char[]</code> array, plus space
     * for BOM bytes and byte(s) to "reset" the encoding state.
     * (The "reset" bytes vary between encoding schemes.)
     * It is not practical to guarantee successful encoding of
     * all characters in an array in one go.</p>
     */
    public int encodeChars( char[] chars, int cOffset, int cLength,
                            byte[] buffer, int bOffset )
         throws CharEncodingException, EncodingBufferFullException
    {
        CharBuffer      inBuf = CharBuffer.wrap( chars, cOffset, cLength );
        // The byte buffer covers everything from bOffset to the end of the array.
        ByteBuffer      outBuf = ByteBuffer.wrap( buffer, bOffset,
                                                  buffer.length - bOffset );
        CoderResult     res;

        // --- Even if the encoder originally was not new, assume it's 
        // --- a new string and reset the encoder to get rid of any 
        // --- "remembered" characters from previous strings
        encoder.reset();
        
        // endOfInput is true because each call encodes one complete string.
        res = encoder.encode( inBuf, outBuf, true );
        handleResult( inBuf, outBuf, res );

        // --- Finish up the encoding to flush any "remembered" 
        // --- characters 
        res = encoder.flush( outBuf );
        handleResult( inBuf, outBuf, res );

        // position() is absolute within the wrapped array, so bOffset is subtracted to get the
        // count.
        return outBuf.position() - bOffset;
    }

//------------------------------------------------------------------------------
    /**
     * Resets this encoder back to its original state. 
     */
    public void reset()
    {
        encoder.reset();
    }

//------------------------------------------------------------------------------
    /**
     * Encodes a Unicode character into bytes in this Encoding method.  The 
     * bytes will be placed into the buffer starting at offset.
     */
    public int encodeChar( int codePoint, byte[] buffer, int offset )
        throws CharEncodingException, EncodingBufferFullException
    {
        int         cLen = 1;
        char[]      chArr = new char[cLen+1];
        
        // Code points below 65535 are encoded as a single char; 0xFFFF itself goes through the
        // surrogate branch.
        if( codePoint < 65535 )
        {
            // --- The most common case: no surrogate --- 
            chArr[0] = (char)codePoint;
            return encodeChars( chArr, 0, 1, buffer, offset );
        }

        // --- Supplementary character: get the surrogate pair --- 
        int th, tl;
        // For example 0x1F600 gives th = 0xD83D and tl = 0xDE00.
        th = ((codePoint - 0x10000) >> 10) + 0xD800;
        tl = ((codePoint - 0x10000) & 0x3FF) + 0xDC00;
        chArr[0] = (char)th;
        chArr[1] = (char)tl;
        return encodeChars( chArr, 0, 2, buffer, offset );
    }
    
//------------------------------------------------------------------------------
    /**
     * Returns the primary character encoding name.
     *
     * @see #getEncoder( java.lang.String )
     */
    public String getEncoding()
    {
        return encoder.charset().name();
    }
}
