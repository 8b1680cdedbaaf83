package com.novell.io;

/**
* UTF-16 encoder class.
*/


public class UTF16Encoder extends CharEncoder {
    
    // ---------------------------------------------------------------------------
    // Constructor        
    /**
    * Create an UTF16Encoder.  This will be used to encode standard Java strings
    * in UTF-16 with a leading byte order mark.
    */
    public UTF16Encoder() {
    }
        
    // ---------------------------------------------------------------------------
    // Encoder implementation
    public void reset() {
        // After a reset, the byte order mark is written again.
        first = true;
    }
    
    public int encodeChar(int c, byte[] array, int arrayoffset) throws CharEncodingException, EncodingBufferFullException {
        int added = 0;
        // add the byte order marks if we haven't encoded yet
        if (first) {
            // If the mark does not fit, first stays true and the offset still advances by 2, so
            // the character check below then fails and throws buffer full.
            if (arrayoffset + 2 <= array.length) {
                array[arrayoffset] = (byte) 0xff;
                array[arrayoffset + 1] = (byte) 0xfe;
                first = false;
                added += 2;
            }
            arrayoffset += 2;
        }
        
        // The test is strictly below 0xFFFF, so 0xFFFF itself takes the surrogate path.
        if (c < 0xffff) {
            if (arrayoffset + 2 <= array.length) {
                array[arrayoffset] = (byte) (c & 0xff);
                array[arrayoffset + 1] = (byte) ((c >> 8) & 0xff);
                return 2 + added;
            }
        } else {
            if (arrayoffset + 4 <= array.length) {
                // The offset above 0x10000 is split into a high 10 bits and a low 10 bits. For
                // example, 0x1F600 has offset 0xF600, which gives 0xD83D and 0xDE00.
                int leading =  0xD800 + ((c - 0x00010000) >> 10);
                int trailing = 0xDC00 + ((c - 0x00010000) & (1024 -1));
                // Each 16-bit unit is written low byte first, matching the FF FE mark.
                array[arrayoffset] = (byte) (leading & 0xff);
                array[arrayoffset + 1] = (byte) ((leading >> 8) & 0xff);
                array[arrayoffset + 2] = (byte) (trailing & 0xff);
                array[arrayoffset + 3] = (byte) ((trailing >> 8) & 0xff);
                return 4 + added;
            }
        }
        // This is reached only when the required bytes do not fit.
        throw new EncodingBufferFullException(arrayoffset, 0);
    }
    
    /**
    * Get the name of this encoding.
    */
    public static final String NAME = "UTF-16";
    public String getEncoding() {
        return NAME;
    }
    
    // ---------------------------------------------------------------------------
    // Private stuff
    private boolean first = true;
}
