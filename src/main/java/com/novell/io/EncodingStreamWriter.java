package com.novell.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Writes text to a byte output stream, encoding the characters with a
 * CharEncoder and buffering the resulting bytes.
 *
 * <p> The buffer size may be specified, or the default size may be accepted.
 * The default is large enough for most purposes.
 *
 * @see CharEncoder
 */
public class EncodingStreamWriter extends Writer
{
    /**
     * Creates an EncodingStreamWriter that uses an encoder named by
     * the <code>encodingName</code>.
     *
     * @param os a byte output stream.
     * @param encodingName the name of an encoding.
     * @exception java.io.UnsupportedEncodingException the encoding specified
     *                by <code>encodingName</code> is not supported on the system.
     * @see CharEncoder
     */
    public EncodingStreamWriter( OutputStream os, String encodingName )
        throws UnsupportedEncodingException
    {
        this( os, CharEncoder.getEncoder( encodingName ) );
    }

//------------------------------------------------------------------------------
    /**
     * Creates an EncodingStreamWriter that uses <code>enc</code> to
     * encode characters into bytes for the output stream.
     * @param os a byte output stream.
     * @param enc the encoder.
     */
    public EncodingStreamWriter( OutputStream os, CharEncoder enc )
    {
        stream = os;
        encoder = enc;
    }

//------------------------------------------------------------------------------
    /**
     * Set the buffer size for this stream in bytes.  This method will flush any
     * bytes in the buffer before resizing.
     *
     * @param size the number of bytes to make the buffer.
     */
    public void setBufferSize( int size ) throws IOException
    {
        synchronized( lock )
        {
            // Flushed first so that bytes in the old buffer are written, not dropped.
            flush();
            buffer = new byte[ size ];
        }
    }

//------------------------------------------------------------------------------
    /**
     * Returns the size of the buffer in bytes.
     *
     * @return the size of the buffer in bytes.
     * @see #setBufferSize
     */
    public int getBufferSize()
    {
        synchronized( lock )
        {
            return buffer.length;
        }
    }

//------------------------------------------------------------------------------
    /**
     * Returns the name of the character encoding being used.
     *
     * @return the name of the encoder's character encoding.
     */
    public String getEncoding()
    {
        return encoder.getEncoding();
    }

//------------------------------------------------------------------------------
    /**
     * Close the stream.  Any buffered bytes are flushed and the underlying
     * OutputStream is closed.
     *
     * @exception IOException  An I/O error occurred
     */
    public void close() throws IOException
    {
        synchronized( lock )
        {
            flush();
            stream.close();
        }
    }

//------------------------------------------------------------------------------
    /**
     * Flush the stream.  This forces any remaining data to be written to the
     * underlying stream.
     *
     * @exception IOException  An I/O error occurred
     */
    public void flush() throws IOException
    {
        synchronized( lock )
        {
            if( outputIndex > 0 )
            {
                stream.write(buffer, 0, outputIndex);
                outputIndex = 0;
                // The underlying stream is flushed only when bytes were written.
                stream.flush();
            }
        }
    }

//------------------------------------------------------------------------------
    /**
     * Write a single character.</p>
     *
     * @exception IOException  If an I/O error occurs
     */
    public void write( int c ) throws IOException
    {
        synchronized( lock )
        {
            try
            {
                // The int is masked to one UTF-16 unit, so write(int) never takes a supplementary
                // code point directly.
                outputIndex += encoder.encodeChar( c & 0xFFFF, buffer, outputIndex );
            }
            catch( EncodingBufferFullException eebf )
            {
                // Retried only once after a flush; if the buffer was already empty the char cannot
                // fit and the exception is rethrown.
                if( tryFlush() )
                {
                    outputIndex += encoder.encodeChar( c & 0xFFFF, buffer, outputIndex );
                }
                else
                    throw eebf;
            }
        }
    }

//------------------------------------------------------------------------------
    /**
     * Writes all of the given character array to the stream, buffering if 
     * necessary.</p>
     *
     * @param cbuf character array
     * @exception IOException  If an I/O error occurs
     */
    public void write( char[] cbuf ) throws IOException 
    {
        write( cbuf, 0, cbuf.length );
    }

//------------------------------------------------------------------------------
    /**
     * Writes a portion of a character array to the stream, buffering if
     * necessary.</p>
     *
     * @param cbuf character array
     * @param off offset from which to start reading characters
     * @param len number of characters to read
     */
    public void write( char[] cbuf, int off, int len ) throws IOException 
    {
        synchronized( lock )
        {
            int             fromIndex;

            for( ;; )
            {
                try
                {
                    // --- If the buffer is nearly full, flush our current
                    // --- contents before trying to encode the input.
                    if( (buffer.length - outputIndex) < 16 )
                        flush();

                    // --- Convert characters to bytes in the remaining space 
                    outputIndex += encoder.encodeChars( cbuf, off, len,
                                                        buffer, outputIndex );
                    break;  // --- Get out of the write loop --- 
                }
                catch( CharEncodingException cex )
                {
                    // --- We encountered invalid data. Keep the bytes
                    // --- encoded before the bad character.
                    outputIndex = cex.getOutputOffset();
                    // The buffer keeps the bytes before the bad char; nothing after it is encoded.
                    throw cex;
                }
                catch( EncodingBufferFullException ebf )
                {
                    outputIndex = ebf.getOutputIndex();

                    // --- If we're stuffed, flush and hope for the best
                    if( !tryFlush() ) throw ebf;
                        
                    fromIndex = ebf.getInputIndex();

                    // --- Update our position based on how much the
                    // --- first call got
                    len -= (fromIndex - off);
                    off = fromIndex;
                }
            }
        }
    }
        
//------------------------------------------------------------------------------
    /**
     * Writes a string to the stream, buffering if necessary.</p>
     *
     * @param str string value to write
     */
    public void write( String str ) throws IOException 
    {
        write( str, 0, str.length() );
    }

//------------------------------------------------------------------------------
    /**
     * Writes a portion of a string to the stream, buffering if
     * necessary.</p>
     *
     * @param str string value to write
     * @param off start offset for writing
     * @param len number of characters to write
     */
    public void write( String str, int off, int len ) throws IOException 
    {
        char[]              chars = new char[len];
        // Copies only the requested range, so off and len are checked by String.getChars.
        str.getChars( off, off + len, chars, 0 );
        write( chars, 0, len );
    }

//------------------------------------------------------------------------------
    /**
     * Flushes the output buffer if it holds any bytes.</p>
     *
     * @return true if data in the buffer was flushed to the output stream;
     * <code>false</code> if the buffer was empty.
     */
    protected boolean tryFlush()
        throws IOException
    {
        synchronized( lock )
        {
            // Returns false on an empty buffer so callers know a retry cannot gain room.
            if( outputIndex > 0 )
            {
                flush();
                return( true );
            }
            return false;
        }
    }
 
    /*-----------------------------------------------------------------------*/

    private int                         outputIndex = 0;
    private byte[]                      buffer = new byte[8192];
    private OutputStream                stream;
    private CharEncoder                 encoder;
}
