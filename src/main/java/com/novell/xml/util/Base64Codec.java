package com.novell.xml.util;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;

import java.io.IOException;

/**
 * This class is used to Encode and Decode data on a Base64 codec
 * <P>
 * The Base64 codec is used to transform binary data to character 
 * data for storage in XML documents.
 */

public class Base64Codec {

	/**
	 * All members are static, so this instance holds no state.
	 */
	public Base64Codec() {
	}
    /**
     * Decode takes a Base64 String and decodes it into its raw byte representation
     *
     * <p>
     *
     * @param stringEncodedData a string in the base64 MIME format
     * @exception IOException if the data cannot be decoded
     * @return byte array holding the decoded data
     */
    public static byte [] decode( String stringEncodedData ) throws java.io.IOException {
		// All decoding work is done by Base64InputStream, and decode errors come back as
		// IOException.
		return( Base64InputStream.decode( stringEncodedData ) );
	}

    /**
     * Decode takes an array of base64 digits and decodes it into its raw byte representation
     *
     * <p>
     *
     * @param CharArrayEncodedData a char array in the base64 MIME format
     * @exception IOException if the data cannot be decoded
     * @return byte array holding the decoded data
     */
    public static byte [] decode( char [] CharArrayEncodedData ) throws java.io.IOException {
        return( Base64InputStream.decode( CharArrayEncodedData ) );
    }

    /**
     * Decode takes an array of base64 digits and decodes it into its raw byte representation
     *
     * <p>
     *
     * @param CharArrayEncodedData a char array in the base64 MIME format
     * @param start the index within the array to start at
     * @param length the number of valid chars in the array
     * @exception IOException if the data cannot be decoded
     * @return byte array holding the decoded data
     */
    public static byte [] decode( char [] CharArrayEncodedData,
                                    int start,
                                    int length ) throws java.io.IOException {
        // Only the chars from start through start+length-1 are decoded.
        return( Base64InputStream.decode( CharArrayEncodedData, start, length ) );
    }

    /**
     * Encode converts an array of bytes into a stream of base64 characters
     * <p>
     *
     * @param data an array of bytes to encode
     * @return char array holding the base64 characters of the data
     */
    public static char [] encode (byte[] data) {
        // All encoding work is done by Base64OutputStream.
        return (Base64OutputStream.encode (data));
    }

    /**
     * Encode converts an array of bytes into a stream of base64 characters
     * <p>
     *
     * @param data an array of bytes to encode
     * @param start the offset into the byte array at which to start
     * @param length the number of valid bytes to use
     * @return char array holding the base64 characters of the data
     */
    public static char [] encode(byte[] data, int start, int length) {
        // Only bytes from start through start+length-1 are encoded.
        return (Base64OutputStream.encode (data, start, length));
    }
}
