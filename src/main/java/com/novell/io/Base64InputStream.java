package com.novell.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.StringReader;

/**
 * This class extends java.io.InputStream to provide Base64 decoding
 * of any input stream.
 */
public class Base64InputStream extends InputStream {

    /**
     * Creates an InputStream object that will read Base64-encoded characters
     * from the supplied InputStream.  The characters read will be decoded as
     * they are read making the data available for use.
     *
     * @param instrm the stream to read from.
     */
    public Base64InputStream (InputStream instrm) {
        // Whitespace is removed before decoding, so the 4-char blocks read into ebuf never include
        // line breaks from the encoded text.
        inRdr = new BufferedReader( new WSStripReader( new InputStreamReader( instrm ) ) );
    }

    /**
     * Creates an InputStream object that will read Base64-encoded characters
     * from the supplied String.  The characters read will be decoded as
     * they are read making the data available for use.
     *
     * @param instr the String representing the data to read.
     */
    public Base64InputStream (String instr) {
        // No BufferedReader here, because a StringReader already holds all of its data in memory.
        inRdr = new WSStripReader( new StringReader( instr ) );
    }    

    /**
     * Reads and decodes one byte from this stream, moving the stream position
     * to the next byte.  If it reaches the end of the stream, it will return
     * <code>-1</code>, at which point you should close the stream.
     *
     * @return the byte read or <code>-1</code>.
     * @exception java.io.IOException Something is wrong with the underlying stream.
     */
    public synchronized int read() throws IOException
    {
        try {
            if (buffered == 0) fill_buffer();
            // buf is drained front to back: with iBufferSize 3 and buffered 3, the index is 0,
            // then 1, then 2.
            return ((int)(buf[iBufferSize-buffered--])&0xff);
        } catch( EOFException eofe ) {
            return -1;
        }        
    }

    /**
     * Peeks at the next byte in this stream without actually moving the
     * stream's position.  If it reaches the end of the stream, it will
     * return <code>-1</code>, at which point you should close the stream.
     *
     * @return the byte read or <code>-1</code>.
     * @exception java.io.IOException Something is wrong with the underlying stream.
     */
    public synchronized int peek() throws IOException
    {
        try {
            // Only a refill changes the position; the byte is read without decrementing buffered.
            if( buffered == 0 ) fill_buffer();
            
            return( buf[ iBufferSize - buffered ] & 0xff );
        } catch( EOFException eofe ) {
            return -1;
        }        
    }    

    /**
     * Reads and decodes up to <code>len</code> number of bytes from this
     * stream into the target <code>buf</code> byte array, starting at offset
     * <code>off</code>, moving the stream position as it reads.  If it reaches
     * the end of the stream, it will return <code>-1</code>, at which
     * point you should close the stream.
     *
     * @param b the byte array to copy into.
     * @param off the offset into the byte array.
     * @param len the length to fill in.
     * @return the number of bytes read or <code>-1</code>.
     * @exception java.io.IOException Something is wrong with the underlying stream.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int i;
        for (i=off;i<off+len;i++) {
            int bb = this.read();
            if (bb== -1) {
                // Once one byte has been copied, end of stream gives a short count; -1 is returned
                // only when nothing was read.
                if (i-off > 0) return (i-off); else return -1;
            }
            b[i] = (byte)bb;
        }
        return (len);
    }

    /**
     * Skip the specified number of bytes for this stream, moving
     * the stream position as it reads.  If it reaches the end of the stream,
     * it will return the number of bytes it was able to skip,
     * at which point you should close the stream.
     *
     * @param n the number of bytes to skip.
     * @return the number of bytes forwarded past.
     * @exception java.io.IOException Something is wrong with the underlying stream.
     */   
    public long skip(long n) throws IOException {
        int j;
        // Each skipped byte costs one decode step; the count stops short at end of stream.
        for (j=1;j<=n;j++) {
            int i=this.read();
            if (i==-1) return (j-1);
        }
        return(n);
    }

    /**
     * Refills the decoded byte buffer from the reader if it is empty.
     *
     * @exception java.io.EOFException the end of the input was reached.
     */
    protected void fill_buffer( ) throws IOException {

        int i;
            
        if( buffered != 0 ) return;
        
        // ebuf holds 4 chars, one Base64 block of 3 bytes; with padding the block decodes to fewer
        // bytes.
        i = inRdr.read( ebuf, 0, ebuf.length );

        if( i == -1 ) throw new EOFException();

        buf = decode( ebuf, 0, i );
        // iBufferSize tracks the length of the last decode so read() can index from the front of a
        // short block.
        iBufferSize = buffered = buf.length;
    }    

     /**
     * Decodes the Base64-encoded string that may include whitespace boundaries
     * that you would find in a mime/multipart stream.
     *
     * @param in the string of Base64-encoded data.
     * @return a byte array of decoded data.
     */
    public static byte[] decode (String in) throws IOException {
        int inlen = in.length();
        char encoded[] = new char[inlen];
        
        in.getChars( 0, inlen, encoded, 0 );
        
        return decode( encoded );        
    }

    /**
     * Takes a character array representing a Base64 encoded stream and decodes
     * the output, returning the byte array of decoded data.
     *
     * @param encoded the character array of Base64-encoded data.
     * @return a byte array of decoded data.
     */
    public static byte[] decode (char[] encoded) throws IOException {
        return (decode( encoded, 0, encoded.length));
    }

    /**
     * Takes a character array that represents a Base64 encoded ASCII string and
     * decodes the output, returning the byte array of decoded data.
     *
     * @param in the character array of Base64-encoded data.
     * @param first the index of the first character to decode.
     * @param last the index just past the last character to decode.
     * @return a byte array of decoded data.
     */
    public static byte[] decode( char[] in, int first, int last ) throws IOException {
        // This is the number of chars in the range from first to last.
        int inlen = last - first;

        // For example, 8 chars give ((8+3)/4)*3 = 6 bytes before padding is subtracted.
        int outlen =  ((inlen + 3)/4) * 3;
        if (inlen>0 && in[last-1] == '=') outlen--;
        if (inlen>1 && in[last-2] == '=') outlen--;
        byte out[] = new byte[outlen];
        int index = 0, whitespace = 0, nextbyte = 0, offset = 0, bits = 0;

        for( int i = first; i < last; ++i )
	{            
            index=(int)in[i];
            // Chars above 0xFF are folded onto their low byte before the table lookup.
            index = index & 0xff;
            int newbyte = codes[index];
		if( newbyte >= 0 )
		{
                nextbyte = (nextbyte << 6) | newbyte;
                bits+=6;
                if( bits >= 8 )
                {
                    bits -= 8;
                    // Bytes are emitted as soon as 8 bits have accumulated; leftover bits below 8
                    // are dropped at the end.
                    out[offset++] = (byte)((nextbyte >> bits)&0xff);
                    }
            }
		else if( newbyte == -2 )
		{
			// Table value -2 marks whitespace; it is counted, and a different estimate is used if
			// the output size came out wrong.
			whitespace++;
		}
	}
        
        if( offset != out.length )
        {
            if( whitespace != 0 )
            {
                // This recomputes the size without the counted whitespace, for example 10 chars
                // with 2 spaces give ((10-2)+3)/4*3 = 6.
                int realcount = ((last - first - whitespace) + 3) / 4;
                realcount *= 3;

                // --- Take up to two trailing '=' out of the count --- 
                boolean padSeen = false;
                // At most two '=' are subtracted, and trailing whitespace between them is skipped.
                for( int i = last; --i >= 0; )
                {
                    char c = in[i];
                    if( c == '=' )
                    {
                        --realcount;
                        if( padSeen )
                            break;
                        padSeen = true;
                    }
                    else if( c == ' ' || c == '\t' ||
                             c == '\r' || c == '\n' || c == '\f' )
                    {
                        // --- Ignore whitespace --- 
                    }
                    else
                        break;
                }
                // Any mismatch after that correction means the input was not well-formed Base64.
                if( offset != realcount )
                    throw new StreamCorruptedException( "Miscalculated data length" +
                                                        "! index = " + offset +
                                                        ", out.length = " +
                                                        out.length );
                byte fixedOut[] = new byte[realcount];
                System.arraycopy( out, 0, fixedOut, 0, realcount );
                out = fixedOut;
            }
            else
                throw new StreamCorruptedException( "Miscalculated data length" +
                                                    "! index = " + offset + ", " +
                                                    "out.length = " + out.length );
        }
        return out;
    }

    /*-----------------------------------------------------------------------*/

    private static byte codes[] = new byte[256];

    // --- Initialize decoding tables --- 
    static
    {
        for( int i = 0; i < 256; i++ )
        {
            // Every char not set below maps to -1 and is skipped silently during decoding,
            // including '='.
            codes[i] = (byte)-1;
        }
        for( int i = 'A'; i <= 'Z'; i++ ) codes[i] = (byte)(i-'A'         );
        for( int i = 'a'; i <= 'z'; i++ ) codes[i] = (byte)(i-'a' + 26    );
        for( int i = '0'; i <= '9'; i++ ) codes[i] = (byte)(i-'0' + 26+26 );
        codes['+'] = (byte)62;
        codes['/'] = (byte)63;
        // Whitespace gets -2 so decode can count it, unlike other ignored chars.
        codes['\t'] = (byte)-2;     // --- Tab --- 
        codes['\f'] = (byte)-2;     // --- Form feed --- 
        codes['\n'] = (byte)-2;     // --- Line feed --- 
        codes['\r'] = (byte)-2;     // --- Carriage return --- 
        codes[' ']  = (byte)-2;     // --- Space --- 
    }

    /*-----------------------------------------------------------------------*/

    private static class WSStripReader extends FilterReader {
        public WSStripReader( Reader rdr) { super( rdr ); }

        public int read() throws IOException {
            int b;

            do {
                // Skips all five whitespace chars; -1 at end of input is passed through.
                b = in.read();
            } while ((b == ' ') || (b == '\t') || (b == '\r') || (b == '\n') || (b == '\f'));

            return b;
        }

        public int read( char[] cbuf, int off, int len ) throws IOException {
            int i;

            for( i = off; i < off+len; ++i ) {
                int c = this.read();
                if( c == -1 ) {
                    // As with InputStream, -1 is returned only when no char could be read at all.
                    if( i == off) return -1;
                    return( i-off );
                }
                cbuf[i] = (char)c;
            }
            return len; 
        }
    }

    int iBufferSize = 3;
    byte[] buf = new byte[iBufferSize];
    int buffered = 0;
    /**
     * 4*3/3 = 4 chars per read, which is exactly one Base64 block.
     */
    char[] ebuf = new char[4*iBufferSize/3];
    Reader inRdr;
}
