package com.novell.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts sequences of Unicode characters to bytes using a character
 * encoding.
 *
 * @see ASCIIEncoder
 */
public abstract class CharEncoder
{
//------------------------------------------------------------------------------
    /**
     * Registers a character encoding.
     *
     * <p>This is useful for new encoding classes or alternate implementations
     * of already existing encoding classes.</p>
     * 
     * @param encodingName the character encoding name
     * @param clazz The Class object representing this encoding 
     */ 
    protected static void registerEncoder( String encodingName, Class clazz )
    { 
        // Keys are stored upper case; getEncoder upper-cases its lookup key the same way, so names
        // match regardless of case.
        encodingName = encodingName.toUpperCase();
        encoderMap.put( encodingName, clazz ); 
    }

//------------------------------------------------------------------------------
    protected static Class doGetClass( String encoding )
    {
        Class               encoderClass;

        try 
        {
            // A class that cannot be found is registered as a null value.
            encoderClass = Class.forName( encoding );
        }
        catch( ClassNotFoundException cnfx )
        { 
            return null;
        }

        return encoderClass;
    }

//------------------------------------------------------------------------------
    /**
     * Returns a new CharEncoder object for the named encoding. 
     * 
     * @param encodingName encoding name
     * @return a new CharEncoder converting Unicode characters to bytes in
     *     the encodingName.
     * @exception java.io.UnsupportedEncodingException the thrown exception
     *     identifies the unknown encoding.
     */
    static public CharEncoder getEncoder( String encodingName )
        throws UnsupportedEncodingException
    {
        String          key = encodingName.toUpperCase();
        Class           encoderClass;

        // A null class, from registration or from a missing key, sends the lookup to the platform
        // Charset.
        encoderClass = (Class)encoderMap.get( key );
        if( encoderClass != null )
        {
            try
            {
                // If instantiation fails, the name is reported as unsupported rather than falling
                // back to Charset.
                return (CharEncoder)encoderClass.newInstance();
            }
            catch( InstantiationException ie )
            {
                // Ignore this exception and continue...
            }
            catch( IllegalAccessException iae )
            {
                // Ignore this exception and continue...
            }
        }
        else
        {
            // --- Try the standard Java encoder --- 
            Charset cs;
            try
            {
                cs = Charset.forName( encodingName );
            }
            catch( IllegalArgumentException iae )
            {
                throw new UnsupportedEncodingException( encodingName );
            }
            // Charset.forName throws for unknown or illegal names; those are reported to the caller
            // as UnsupportedEncodingException.
            if( cs != null && cs.canEncode() ) {
                CharsetEncoder enc = cs.newEncoder();
                return( new EncoderWrapper( enc ) );
            } 
        }

        throw new UnsupportedEncodingException( encodingName );
    }

//------------------------------------------------------------------------------
    /**
     * Encodes a Unicode character into bytes in this Encoding method.  The 
     * bytes will be placed into the buffer starting at offset.
     * <p>
     * This method <strong>must</strong> be only at the lowest level;
     * It should treat each Unicode character bit-for-bit.
     * Performing additional encoding tasks,
     * such as Byte Order Marker(BOM), are not appropriate for
     * this method. Encoding of <code>char</code> arrays,
     * <code>String</code>s,
     * <code>char[][]</code>, and other Basic Multilingual Plane or
     * supplemental character sequences are built on this method.</p>
     *
     * @param codePoint
     *                the Unicode code point representing the character 
     * @param buffer
     *                the byte array into which the encoded character
     *                will be placed.
     * @param offset
     *                the offset in the buffer at which to begin writing.
     * @return the number of bytes written to the buffer
     */
    public abstract int encodeChar( int codePoint, byte[] buffer, int offset )
        throws CharEncodingException, EncodingBufferFullException;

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
     *
     * @param chars
     *                the array of characters to encode
     * @param cOffset
     *                the index in <code>chars</code> of the first
     *                character to encode.
     * @param cLength
     *                the number of characters to encode.
     * @param buffer
     *                the byte array into which the encoded characters
     *                will be placed.
     * @param bOffset
     *                the offset in the buffer at which to begin writing.
     * @return the number of bytes written to the buffer
     */
    public int encodeChars( char[] chars, int cOffset, int cLength,
                            byte[] buffer, int bOffset )
         throws CharEncodingException, EncodingBufferFullException
    {
        int         i = cOffset;            // --- Index being encoded --- 
        int         eIdx = cOffset + cLength;
        int         bIdx = bOffset;
        int         c = 0;
        int         cLen;

        try
        {
            for( ; i < eIdx; i += cLen )
            {
                cLen = 1;
                // The mask keeps the char as an unsigned value from 0 to 0xFFFF.
                c = (int)chars[i] & 0xFFFF;

                // --- check for a surrogate --- 
                if( c >= 0xD800 && c < 0xDC00 && i + 1 < eIdx )
                {
                    // --- We were given a surrogate character; --- 
                    // --- combine it with its tail ---
                    c = (c - 0xD800) * 0x400 + (int)chars[i + 1] - 0xDC00 + 0x10000;
                    // The low surrogate is consumed with its high surrogate, so the loop steps two
                    // chars.
                    cLen = 2;
                }
                // encodeChar writes at bIdx and returns its byte count, which keeps bIdx at the
                // next free byte.
                bIdx += this.encodeChar( c, buffer, bIdx );
            }
        }
        catch( CharEncodingException cx )
        {
            // Subclass encodeChar reports index 0; here it is replaced with the real input and
            // output indexes.
            throw new CharEncodingException( c, i, bIdx );
        }
        catch( EncodingBufferFullException ebf )
        {
            // i is the first char not encoded, so a caller can resume from it after making room.
            throw new EncodingBufferFullException( bIdx, i );
        }

        return bIdx - bOffset;
    }

//------------------------------------------------------------------------------
    /**
     * Returns the current character encoding.  The returned encoding name is
     * an "official" name for the character encoding.
     *
     * @return the name of the character encoding.
     */
    public abstract String getEncoding();

//------------------------------------------------------------------------------
    /**
     * Resets this encoder back to its original state.  This operation
     * may be a no-op.
     */
    public void reset() { }

    /*-----------------------------------------------------------------------*/

    static private Map encoderMap = new HashMap();

    static
    {
        // Both names map to the same class so either spelling finds the ASCII encoder.
        registerEncoder( ASCIIEncoder.NAME, doGetClass( "com.novell.io.ASCIIEncoder" ) );
        registerEncoder( ASCIIEncoder.NAME_SECONDARY, doGetClass( "com.novell.io.ASCIIEncoder" ) );

        registerEncoder( ISO88591Encoder.NAME, doGetClass( "com.novell.io.ISO88591Encoder" ) );

        registerEncoder( ISO88592Encoder.NAME, doGetClass( "com.novell.io.ISO88592Encoder" ) );
        registerEncoder( ISO88593Encoder.NAME, doGetClass( "com.novell.io.ISO88593Encoder" ) );
        registerEncoder( ISO88594Encoder.NAME, doGetClass( "com.novell.io.ISO88594Encoder" ) );
        registerEncoder( ISO88595Encoder.NAME, doGetClass( "com.novell.io.ISO88595Encoder" ) );
        registerEncoder( ISO88596Encoder.NAME, doGetClass( "com.novell.io.ISO88596Encoder" ) );
        registerEncoder( ISO88597Encoder.NAME, doGetClass( "com.novell.io.ISO88597Encoder" ) );
        registerEncoder( ISO88598Encoder.NAME, doGetClass( "com.novell.io.ISO88598Encoder" ) );
        registerEncoder( ISO88599Encoder.NAME, doGetClass( "com.novell.io.ISO88599Encoder" ) );
        registerEncoder( ISO885914Encoder.NAME, doGetClass( "com.novell.io.ISO885914Encoder" ) );
        registerEncoder( ISO885915Encoder.NAME, doGetClass( "com.novell.io.ISO885915Encoder" ) );

        registerEncoder( UTF8Encoder.NAME, doGetClass( "com.novell.io.UTF8Encoder" ) );
        registerEncoder( UTF16Encoder.NAME, doGetClass( "com.novell.io.UTF16Encoder" ) );
        
    }
}
