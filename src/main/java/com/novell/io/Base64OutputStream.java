package com.novell.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.Writer;

/**
 * This class extends java.io.OutputStream to provide Base64 encoding of any
 * output stream.
 */
public class Base64OutputStream extends OutputStream {


   /**
    * Creates an OutputStream object that will write Base64-encoded characters
    * to the supplied Writer.  The bytes written to this stream will
    * be encoded as they are written and then written to the Writer you
    * supplied in the constructor.
    *
    * @param out the Writer to write to.
    */

    public Base64OutputStream(Writer out) { 

	this.out = out;

    }    
    
   /**
    * A synchronized method to write one byte to the underlying connection. 
    *
    * @param b the byte to write.
    * @exception java.io.IOException Something is wrong with the underlying stream.
    */
    public synchronized void write(int b) throws IOException {
	// Bytes collect in groups of 3 so each encoded chunk is 4 chars with no padding except at the
	// end.
	buf[buffered++] = (byte)b;

	if (buffered == buf.length) empty_buffer();
    }

   /**
    * Encodes <code>len</code> number of bytes from byte array <code>b</code>
    * starting at offset <code>off</code> and writes the Base64-encoded output
    * to the stream.
    *
    * @param b the byte array to encode.
    * @param off the offset into the byte array.
    * @param len the number of bytes to encode.
    * @exception java.io.IOException Something is wrong with the underlying stream.
    */

    public void write(byte b[], int off, int len) throws IOException {
   
      for (int i=0;i<len;i++) { write(b[off+i]); }

    }

   /**
    * Reads bytes from the given input stream and writes their Base64-encoded
    * output to the stream.
    *
    * @param instrm the stream to read the bytes from.
    * @exception java.io.IOException Something is wrong with the underlying stream.
    */

    public void write(InputStream instrm) throws IOException {
   
      if (buffered != 0) {
         while (buffered != buf.length) { 
            // First top up a partly filled group one byte at a time, so bulk reads below start on
            // a group boundary.
            int b = instrm.read(); if (b == -1) return;
            write(b); 
         }
      }

      int n;
      while ( (n = instrm.read(buf, buffered, buf.length - buffered)) != -1) {
         buffered += n;
         if (buffered == buf.length) empty_buffer();
      }

    }

   /**
    * Flushes the stream to the underlying connection.
    *
    * @exception java.io.IOException Something is wrong with the underlying stream.
    */
    public void flush() throws IOException {
    
       // A partial group written here is padded with '=', so flushing in the middle of data breaks
       // the encoding.
       empty_buffer();

       out.flush();

    }   

   /**
    * Flushes the current stream buffer to the underlying writer and
    * closes it.
    *
    * @exception java.io.IOException Something is wrong with the underlying stream.
    */
    public synchronized void close() throws IOException {
      flush();
      out.close();
      super.close();
    }

   /**
    * Encode up to iBufferSize bytes from the buffer into the 
    * requisite number of base64 encoded characters in the output writer.
    *
    * @exception java.io.IOException Something is wrong with the underlying stream.
    */

    protected void empty_buffer() throws IOException{

	if (buffered == 0) return;

        if (! finished) {

          out.write( encode(buf,0,buffered) );

          chunksdone++;
          buffered = 0;

          // chunksdone/3 >= 6 reaches true at 18 chunks, giving lines of 72 encoded chars.
          if (chunksdone/3 >= 6 || finished)
          {
            out.write(10);
            chunksdone = 0;
          }

        } else throw (new StreamCorruptedException());
    }


   /**
    * Encodes all bytes of the given array into base64.
    *
    * @param in the bytes to encode.
    * @return the encoded char array.
    */
    public static char[] encode (byte[] in) {

    	int len = in == null ? 0 : in.length;

	return encode(in,0,len);

    }

   /**
    * Takes each three bytes of input and encodes them as 4
    * printable chars. Note that if the length of the input is not
    * a multiple of three, '=' characters will be used to pad the output
    * as per RFC2045 (which is how a two-byte input is distinguished from
    * a three-byte one--the padding removes the ambiguity).
    *
    * @param in array containing the data bytes to encode as printable chars
    * @param ip index in <code>in</code> at which the bytes are stored
    * @param len index in <code>in</code> just past the last byte to encode
    * @return a char array containing the BASE64 encoded data
    */
    public static char[] encode (byte[] in, int ip, int len) {

	// Output is 4 chars per started group of 3 bytes, for example 5 bytes give ((5+2)/3)*4 = 8
	// chars.
	char[] out = new char[((len-ip+2)/3)*4];
	int op = 0;

	while( ip < len ) {
		boolean one_more_valid = false, two_more_valid = false;
		int i = (in[ip]&0xFF) << 8;
		if( ip+1 < len ) {
			i |= in[ip+1]&0xFF;
			two_more_valid = true;
		}
		int i2 = i << 8;
		if( ip+2 < len ) {
			i2 |= in[ip+2]&0xFF;
			one_more_valid = true;
		}
		// Index 64 is '=', used when the source byte for that slot is past len.
		out[op+3] = alphabet[(one_more_valid)?(i2&0x3f):64];
		i2 >>= 6;
		out[op+2] = alphabet[(two_more_valid)?(i2&0x3f):64];
		i2 >>= 6;
		out[op+1] = alphabet[i2&0x3f];
		// i2 has been shifted twice, so (i2>>6) holds the top 6 bits of the first byte.
		out[op+0] = alphabet[(i2>>6)&0x3f];
		ip += 3;
		op += 4;
	}

	return out;
    }            


    private final int iBufferSize = 3;
    byte[] buf = new byte[iBufferSize];
    int buffered = 0;
    int chunksdone = 0;
    boolean finished = false;
    Writer out;

    // --- Encoding table; index 64 is the padding character --- 
    private static char[] alphabet = ( "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" +
                                       "0123456789+/=" ).toCharArray();
}
