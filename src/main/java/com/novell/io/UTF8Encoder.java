/*
 * Encodes one code point at a time into UTF-8 at a given offset of the caller's array and returns
 * how many bytes were written. The byte count is picked from the value's range, from one byte up
 * to the older five- and six-byte forms, and each branch checks for room before writing, so a
 * partial sequence is never left in the array.
 */
package com.novell.io;

/**
* Default UTF-8 encoding class.  This encodes characters into UTF-8.
*/


public class UTF8Encoder extends CharEncoder {
    
    // ---------------------------------------------------------------------------
    // Constructor        
    
    /**
    * Create a Encoder.
    */
    public UTF8Encoder() {
    }
    
    // ---------------------------------------------------------------------------
    // Encoder implementation
    public int encodeChar(int c, byte[] array, int arrayoffset) throws CharEncodingException, EncodingBufferFullException {
        
        // Negative values are rejected before any range test, with CharEncodingException rather
        // than the buffer-full exception.
        if (c < 0) {
            throw new CharEncodingException(c, 0, arrayoffset);
        }   else if (c <= 0x007f) {
            if (arrayoffset < array.length) {
                array[arrayoffset] = (byte) c;
                return 1;
            }
        } else if (c <= 0x07ff) {
            // need 2 bytes
            if (arrayoffset + 2 <= array.length) {
                // The lead byte holds the top five bits after the 110 marker, and the next byte
                // holds the low six after 10; for example 0xE9 gives 0xC3 0xA9.
                array[arrayoffset] = (byte) (0xc0 | (0x1f & (c >> 6)));
                array[arrayoffset + 1] = (byte) (0x80 | (0x3f & (c)));
                return 2;
            }
        } else if (c <= 0xffff) {
            // need 3 bytes
            if (arrayoffset + 3 <= array.length) {
                // Three bytes split sixteen bits as 4, 6 and 6; for example 0x20AC gives 0xE2 0x82
                // 0xAC.
                array[arrayoffset] = (byte) (0xe0 | (0x0f & (c >> 12)));
                array[arrayoffset + 1] = (byte) (0x80 | (0x3f & (c >> 6)));
                array[arrayoffset + 2] = (byte) (0x80 | (0x3f & (c)));
                return 3;
            }
        } else if (c < 0x1fffff) {
            // need 4 bytes
            if (arrayoffset + 4 <= array.length) {
                // Four bytes carry 3, 6, 6 and 6 bits; for example 0x1F600 gives 0xF0 0x9F 0x98
                // 0x80.
                array[arrayoffset] = (byte) (0xf0 | (0x07 & (c >> 18)));
                array[arrayoffset + 1] = (byte) (0x80 | (0x3f & (c >> 12)));
                array[arrayoffset + 2] = (byte) (0x80 | (0x3f & (c >> 6)));
                array[arrayoffset + 3] = (byte) (0x80 | (0x3f & (c)));
                return 4;
            }
        } else if (c <= 0x3ffffff) {
            // need 5 bytes
            if (arrayoffset + 5 <= array.length) {
                // The five- and six-byte forms follow the same pattern, with lead markers 0xf8 and
                // 0xfc leaving 2 and 1 payload bits.
                array[arrayoffset] = (byte) (0xf8 | (0x03 & (c >> 24)));
                array[arrayoffset + 1] = (byte) (0x80 | (0x3f & (c >> 18)));
                array[arrayoffset + 2] = (byte) (0x80 | (0x3f & (c >> 12)));
                array[arrayoffset + 3] = (byte) (0x80 | (0x3f & (c >> 6)));
                array[arrayoffset + 4] = (byte) (0x80 | (0x3f & (c)));
                return 5;
            }
        } else {
            // need 6 bytes
            if (arrayoffset + 6 <= array.length) {
                array[arrayoffset] = (byte) (0xfc | (0x01 & (c >> 30)));
                array[arrayoffset + 1] = (byte) (0x80 | (0x3f & (c >> 24)));
                array[arrayoffset + 2] = (byte) (0x80 | (0x3f & (c >> 18)));
                array[arrayoffset + 3] = (byte) (0x80 | (0x3f & (c >> 12)));
                array[arrayoffset + 4] = (byte) (0x80 | (0x3f & (c >> 6)));
                array[arrayoffset + 5] = (byte) (0x80 | (0x3f & (c)));
                return 6;
            }
        }
        
        // Reached only when the chosen branch found too little room, so no byte of this character
        // has been written at arrayoffset.
        throw new EncodingBufferFullException(arrayoffset, 0);
    }
    
    /**
    * Get the name of this encoding.
    */
    public static final String NAME = "UTF-8";
    public String getEncoding() {
        return NAME;
    }
}
