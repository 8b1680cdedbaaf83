package com.novell.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
* Encoder class for ISO8859 encodings.  This superclass handles the basic
* encoding operations but does not actually set up the tables.  Instead, it
* is up to the subclasses to provide the tables used in the encoding.  Each
* subclass is written to handle a particular character set.
*/
public abstract class ISO8859Encoder extends CharEncoder {

    // ---------------------------------------------------------------------------
    // Constructor
    /**
    * In the ISO8859 encoding, 0-31 and 128-159 correspond to the control 
    * characters from unicode, 32-127 correspond to the standard unicode
    * characters, and 160-255 vary by character set.  This is the size of the 
    * table used to represent the characters from 160 to 255.
    */
    public static final int MAP_SIZE = 256 - 160;
    
    /**
    * Create a new ISO8859Encoder  with the given map table.  Derived classes
    * should supply this table.
    * @param map A table whose indices are bytes (offset by 160) and whose
    * values are unicode characters.  This table may be unordered.
    */  
    protected ISO8859Encoder(char[] map) {
        // The table must cover exactly bytes 160 to 255, so any other length is rejected before
        // the maps are built.
        if ((map.length) != MAP_SIZE) {
            throw new IllegalArgumentException("ISO8859Encoder: Wrong table size");
        }
        
        // The maps are filled here because initMap relies on charMap and byteMap, which are
        // already allocated by their field initializers.
        initMap(map);
    }
        
    /**
    * Encode a character array.
    * @param array The array to encode.
    * @param offset The array offset at which to start encoding.
    * @param length The number of characters to encode.
    * @param buf The buffer in which to place the encoded characters.  The first
    * byte will be at buf[bufoffset].
    * @param bufoffset The offset at which to start writing encoded characters.   
    * @return The number of bytes added to buf.
    * @exception CharEncodingException if a bad character is encountered in 
    * the array.
    * @exception EncodingBufferFullException if the buffer is filled before 
    * the entire array is converted.
    */  
    public int encodeChars(char[] array, int offset, int length, byte[] buf, int bufoffset) throws CharEncodingException, EncodingBufferFullException {
        int bufferindex = bufoffset;
        int maxindex = offset + length;
        for (int arrayindex = offset; arrayindex < maxindex; ++arrayindex) {
            // Only characters above 0x7e are looked up; 0x7e and below pass through as the same
            // byte value.
            int c = array[arrayindex] & 0xffff;
            if (c > 0x7e) {
                /* no need to encode ASCII */
                int i = Arrays.binarySearch(charMap, (char) c);
                if (i >= 0) {
                    c = byteMap[i] & 0xff;
                } else {
                    // A high surrogate followed by another char is merged into one code point, so
                    // the exception reports the full character. For example, 0xD83D then 0xDE00
                    // gives ((0x3D) << 10) + 0x200 + 0x10000 = 0x1F600.
                    if (c >= 0xD800 && c < 0xDC00 && arrayindex + 1 < maxindex) {
						// the result of combining the two codes
						c = ((c - 0xD800) << 10) + (array[++arrayindex] - 0xDC00) + 0x10000;
					}
                    throw new CharEncodingException(c, arrayindex, bufferindex);
                }
            }
            // The capacity check comes after the lookup, so an unmappable character is reported
            // before a full buffer is.
            if (bufferindex >= buf.length) {
                throw new EncodingBufferFullException(bufferindex, arrayindex);
            }
            buf[bufferindex++] = (byte) c;
        }
        // This is the count of bytes written, not the final buffer index.
        return bufferindex - bufoffset;
    }

    /**
    * Encode a character.
    * @param charIn The character to encode.
    * @param buf The buffer into which to place the encoded character.  The byte
    * will be placed at buf[bufoffset].
    * @param bufoffset The offset at which the byte should be placed.
    * @return The number of bytes added to buf.
    * @exception CharEncodingException if a bad character is encountered.
    * @exception EncodingBufferFullException if there is not room remaining
    * in buf.
    */
    public int encodeChar(int charIn, byte[] buf, int bufoffset) throws CharEncodingException, EncodingBufferFullException {
        int c = charIn;
        if (c > 0x7e) {
            /* no need to encode ASCII */
            if (c > 0x00ffff) {
                throw new CharEncodingException(charIn, 0, bufoffset);
            }
            int i = Arrays.binarySearch(charMap, (char) c);
            if (i >= 0) {
                c = byteMap[i] & 0xff;
            } else {
                throw new CharEncodingException(charIn, 0, bufoffset);
            }
        }

        // Nothing is written unless one free byte exists at bufoffset.
        if (bufoffset < buf.length) {
            buf[bufoffset] = (byte) c;
            return 1;
        } else {
            throw new EncodingBufferFullException(bufoffset, 0);
        }
    }

    // ---------------------------------------------------------------------------
    // Private stuff
    /* The ISO8859 encoding is a one-to-one mapping between characters
    * and bytes, except for 160-255, which may have any arbitrary mapping.  And
    * given that there are many different possible encodings, it makes sense to
    * do all of this from tables.  
    * 
    * A simple array would work for bytes->unicode mappings, but it can get
    * kind of large because of the gaps in unicode.  And the reverse mapping
    * is much more complex.  To simplify things, we'll have two tables, one the
    * unicode codes, and the other the corresponding encodings, and we'll use
    * binary search to do the reverse mapping.
    */
    
    /* This entry is used (along with a comparator) to sort the mapping into
    * unicode order.  It will be converted into the two separate arrays after
    * sorting.
    */
    private static class CharEntry {
        /**
         * The entry pairs a Unicode char with the byte (index + 160) that encodes it.
         */
        public final char  c;
        public final byte  b;
        
        public CharEntry(char c, byte b) {
            this.c = c;
            this.b = b;
        }
    }
    
    /* This is used to sort a list of entries in unicode order.
    * This implementation is ok because we know that the elements in
    * a comparison will always be of this type.
    */
    private static class CharEntryComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // This subtraction cannot overflow because both chars lie in 0 to 0xFFFF.
            return (((CharEntry) o1).c - ((CharEntry) o2).c);
        }
    }
    
    /* The table defining the mapping from characters to bytes, sorted
    * in ascending order by unicode value.  This will be used like so:
    * i = Arrays.binarySearch(charMap, c)
    * if i is positive or zero,
    *     c is found at position i in charMap, and the corresponding
    *     encoding is located at position i in byteMap
    * if i is negative,
    *     c cannot be encoded in this encoding
    */
    private final char[] charMap = new char[MAP_SIZE];
    private final byte[] byteMap = new byte[MAP_SIZE];
    
    /**
    * Initialize the maps from the base array.
    */
    private void initMap(char[] base) {
        ArrayList entries = new ArrayList(MAP_SIZE);
            
        for (int i = 0; i < MAP_SIZE; ++i) {
            // The byte for position i is i + 160. For example, base[0] maps to byte 160 and
            // base[95] maps to byte 255.
            entries.add(new CharEntry(base[i], (byte)(i + 160)));
        }
        // Sorting by char lets the encoders binary-search charMap. Duplicate chars in the table
        // leave the search free to return any one of them.
        Collections.sort(entries, new CharEntryComparator());
        for (int i = 0; i < MAP_SIZE; ++i) {
            CharEntry entry = (CharEntry) entries.get(i);
            charMap[i] = entry.c;
            byteMap[i] = entry.b;
        }
    }
}
