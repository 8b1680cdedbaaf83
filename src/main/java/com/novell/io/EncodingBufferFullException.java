package com.novell.io;

import java.io.CharConversionException;

/**
 * A character encoder has filled a byte buffer and could not complete the
 * encoding operation without overrunning the given buffer.
 * <p>
 */
public class EncodingBufferFullException
    extends CharConversionException
{
    
//------------------------------------------------------------------------------
    /**
     * Constructs an EncodingBufferFullException.
     *
     * @param oIdx identifies the first byte in the output buffer which 
     *     could not be written.
     * @param iIdx identifies the first character in the input which
     *     could not be processed.
     */
    public EncodingBufferFullException( int oIdx, int iIdx )
    {
        // oIdx is the first unwritten byte and iIdx the first unprocessed char, the point from
        // which a caller resumes.
        outputIndex = oIdx;
        inputIndex = iIdx;
    }

//------------------------------------------------------------------------------
    /**
     * Returns a <code>String</code> object description of this exception.
     *
     * @return a <code>String</code> object description of this exception.
     */
    public String getMessage()
    {
        return "Character encoding buffer overrun: " + outputIndex + ", " +
                inputIndex;
    }

//------------------------------------------------------------------------------
    /**
     * Returns the index in the output byte array where the encoder stopped
     * writing.</p>
     *
     * @return the index in the buffer at which the encoder stopped writing.
     */
    public int getOutputIndex()
    {
        return outputIndex;
    }

//------------------------------------------------------------------------------
    /**
     * Returns the index in the input array of the first character
     * which could not be processed. </p>
     *
     * @return the index in the chars array at which the encoder stopped.
     */
    public int getInputIndex()
    {
        return inputIndex;
    }

    
    /*-----------------------------------------------------------------------*/

    private int outputIndex;
    private int inputIndex;
}
