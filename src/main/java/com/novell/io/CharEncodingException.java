package com.novell.io;

import java.io.CharConversionException;

/**
 * An unmappable character or other character encoding error was encountered.
 * <p>
 */
public class CharEncodingException
    extends CharConversionException
{
    
//------------------------------------------------------------------------------
    /**
     * Constructs an CharEncodingException.
     *
     * @param badValue a Unicode Code Point identifying the character which 
     *     could not be encoded.
     * @param inputIndex input index identifying the character which could not
     *     encoded.
     * @param outputIndex output index identifying the byte which could not
     *     be written.
     */
    public CharEncodingException( int badValue, int inputIndex, int outputIndex )
    {
        // badValue is a code point, possibly above 0xFFFF when it was built from a surrogate pair.
        value = badValue;
        offset = inputIndex;
        outputOffset = outputIndex;
    }

//------------------------------------------------------------------------------
    /**
     * Returns a <code>String</code> object description of this exception.
     *
     * @return a <code>String</code> object description of this exception.
     */
    public String getMessage()
    {
        return "Character encoding error: '\\u" + Integer.toHexString( value ) +
               "'";
    }

//------------------------------------------------------------------------------
    /**
     * Returns the Unicode code point that could not be encoded.
     *
     * @return the Unicode code point that could not be encoded.
     */
    public int getValue()
    {
        return value;
    }
    
//------------------------------------------------------------------------------
    /**
     * Returns the index in the input char sequence identifying
     * the character which could not be encoded. This offset
     * has an implied base offset at which a sequence of characters
     * was to begin encoding, and is relative to that base.
     * The relative offset need not be equal to the absolute
     * offset.<br/>
     *
     * <p>
     * The specified index was correct at the time of the Exception.
     * However, a logic error or concurrent modification on
     * another thread may change this index value outside of internal
     * API calls.</p>
     *
     * @return the character index as used by the encoder.
     */
    public int getOffset()
    {
        return offset;
    }

//------------------------------------------------------------------------------
    /**
     * Returns the index in the output byte sequence identifying
     * the first byte at which the encoder stopped writing.
     *
     * <p>
     * The specified index was correct at the time of the Exception.
     * However, a logic error or concurrent modification on
     * another thread may change this index value outside of internal
     * API calls.</p>
     *
     * @return the byte index as used by the encoder.
     */
    public int getOutputOffset()
    {
        return outputOffset;
    }

    
    /*-----------------------------------------------------------------------*/

    private int                         value;
    private int                         offset;
    private int                         outputOffset;
}
