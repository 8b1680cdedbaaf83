package com.novell.util;

import java.util.HashMap;
import java.util.Map;

/**
* This class is used to build a string-number mapping, to allow interned
* strings to be represented by serial numbers which will usually fit into
* less than four bytes of data.
*/

public class StringCache {
    
    // This is the initial size of the number per string cache.  It will be
    // grown as necessary.
    private static final int CACHE_INITIAL_SIZE = 64;
    
    /**
     * Number 0 is reserved for the empty string, so new strings are numbered from 1.
     */
    private int maxEntry = 1;
    
    // an array of strings indexed by Integer values
    // the first entry (zero) is always the empty string
    private String[] stringCache;
    private Map map;
    
    /**
    * Create a new string cache using an instance of HashMap as the cache.
    */
    public StringCache() {
        this(CACHE_INITIAL_SIZE);
    }
    
    /**
    * Create a new string cache using an instance of HashMap as the cache.
    * @param size specifies the capacity of the cache.
    */
    public StringCache(int size) {
        this(new HashMap(), size);
    }
    
    /**
    * Create a new string cache using an instance of the given map as the
    * implementation of the map of strings to numbers.
    * @param map the map implementation.
    * @param size the capacity of the cache.
    */
    public StringCache(Map map, int size) {
        this.map = map;
        stringCache = new String[size];
        // The empty string never reaches the map, because getNumber returns early for it.
        getNumber("");  // Seed the empty "" at zero.
    }
    
    /**
    * Return the cache number for a string in the cache, interning it if
    * necessary.  Constant time.
    *
    * @param str a parameter of string.
    * @return an integer number for the string.
    */
    public int getNumber(String str) {
        
        // This test runs outside the lock and throws NullPointerException for a null str.
        if (str.length() == 0) { // optimize
            return 0;
        }
        
        synchronized (lock) {
            Integer num = (Integer) map.get(str);
            if (num != null) {
                return num.intValue();
            }

            map.put(str, new Integer(maxEntry));
            // The array doubles when it is full. A size of 0 would never grow, and the store below
            // would then fail.
            if (maxEntry == stringCache.length) {
                // grow string cache
                String[] oldSC = stringCache;
                stringCache = new String[oldSC.length * 2];
                System.arraycopy(oldSC, 0, stringCache, 0, oldSC.length);
            }
            stringCache[maxEntry] = str;
            return maxEntry++;
        }
    }
    
    /**
    * Return the string value for a string cache number.  If the number does
    * not associate with a string value, a null value is returned.
    *
    * constant time.
    * @param num the number in the string cache.
    * @return the string associated with the given number.
    */
    public String getString(int num) {
        if (num == 0) {
            return "";
        }
        synchronized (lock) {
            // Negative numbers and numbers not yet assigned give null.
            if (0 <= num && num < maxEntry) {
                return stringCache[num];
            }
        }
        return null;
    }
    
    /**
    * the lock is used to enforce thread safety regarding the get/put
    * operations against the map and the increment operation on the
    * maxEntry string counter.
    */
    private final Object lock = new Object();
}
