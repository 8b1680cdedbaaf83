package com.novell.util;

/**
* Creates a string from a format string and a list of
* substitution objects and values, like a subset of printf
* without numeric formatting.  Used to provide message strings
* in zero, single, and multiple substretution forms.
*/

public class MessageString {

    /**
     * The class has only static methods and is not instantiated.
     */
    private MessageString() {
    }

    /**
    * Creates a string from a format string and a list of
    * string substitution values.  The method requires a
    * sequence of format specifiers in the string, of the form
    * <code>%n</code> where <code>n</code> is a sequence 
    * of digits.  The format specifier is replaced in the 
    * resulting string by the corresponding string value from
    * the value array.  A value array of { "world!" } for
    * "Hello %1" would yield "Hello world!".
    * @param format the format String (or the string itself if
    * no specifiers are present).
    * @param values an non-null possibly empty String array of
    * substitution values.
    */
    public static String composeString(String format, String[] values) {
        // find the earliest specification
        int start = -1;
        char c;
        // The search skips any '%' that is not followed by a digit. A '%' as the last character
        // never counts as a specifier.
        do {
            ++start;
            start = format.indexOf('%', start);
        } while (start != -1 &&
                (start == format.length() - 1 ||
                (c = format.charAt(start + 1)) < '0' || c > '9'));
        
        // When there are no specifiers, the format string is returned as it is and values is not
        // used.
        if (start == -1) {
            return format;
        }
        
        StringBuffer result = new StringBuffer(format.length() + values.length * 16);
        StringBuffer num = new StringBuffer(8);
        int begin = 0;
        do {
            result.append(format.substring(begin, start));
            // begin marks the '%' so that an unmatched specifier can be copied back literally.
            begin = start++;
            // collect the index into an integer
            num.setLength(0);
            do {
                num.append(format.charAt(start++));
            } while (start < format.length() && (c = format.charAt(start)) >= '0' && c <= '9');
            Integer index = Integer.valueOf(num.toString());
            // Numbering starts at 1. Out-of-range indices such as %0 or %5 with two values are
            // kept verbatim. A very long digit run makes Integer.valueOf throw
            // NumberFormatException.
            if (index >= 1 && index - 1 < values.length) {
                result.append(values[index - 1]);
            } else {
                result.append(format.substring(begin, start));
            }
            begin = start;
            // find the next position
            --start;
            do {
                ++start;
                start = format.indexOf('%', start);
            } while (start != -1 &&
                    (start == format.length() - 1 ||
                    (c = format.charAt(start + 1)) < '0' || c > '9'));
        } while (start != -1);
        // Append the rest of the format string.
        result.append(format.substring(begin, format.length()));
        return result.toString();
    }
}
