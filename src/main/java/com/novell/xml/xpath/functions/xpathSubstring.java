package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

/**
 * Implements substring(string, start[, length]) using character positions in which a surrogate
 * pair counts as one.
 */
public class xpathSubstring extends Function {

    public xpathSubstring() {
        super(createSignature());
    }
    /**
     * <code>invoke()</code>
     *
     * @param args an <code>Object[]</code> value
     * @return an <code>ExpressionValue</code> value
     * @exception XPathEvaluationException if an error occurs
     */
    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            String        value;
            int           start, end, count;
            String	  result;

            value = ((ExpressionValue)args[0]).getStringValue();

            // XPath 1.0 semantics: the second argument is the 1-based start
            // position and the optional third argument is the length, both rounded.

            long first = Math.round(((ExpressionValue)args[1]).getNumberValue());
            // count is in UTF-16 units, so the bounds checks against it are loose when surrogates
            // are present.
            count = value.length();
            start = (int)Math.max(0, Math.min(first, count + 1L));

            if (args.length > 2) {

                // For substring("12345", 2, 3), start is 2 and end is 5, which is exclusive,
                // giving "234".
                end = (int)Math.max(start, Math.min(first + (double)Math.round(((ExpressionValue)args[2]).getNumberValue()), count + 1.0));
            }
            else {
                // Without a length the end is one past the last unit, so the substring runs to the
                // end of the string.
                end = count + 1;
            }

            if (end <= start || start > count) return new StringValue();
            else {

                // Make start zero-based, and end the zero-based index of the
                // last character to include.

                start = (start < 1) ? 0 : start - 1;
                // Subtracts 1 to make end zero-based and 1 more to make it inclusive: an exclusive
                // 5 becomes index 3.
                end -= 2;

                int startAdjust = findIndex(start, value);
                // A start that lies past the real characters gives the empty string.
                if (startAdjust < 0) return new StringValue();
                start = startAdjust;

                if (end >= count - 1) end = count - 1;
                else if (end < 0) end = -1;
                else {

                    // Converts the character position to a unit index; -1 means it lies past
                    // the last character, so the rest of the string is taken.
                    end = findIndex(end, value);
                    if (end < 0) end = count - 1;

                    // If end is a high surrogate followed by a low surrogate,
                    // include the low surrogate as well.

                    if (value.charAt(end) >= 0xD800 && value.charAt(end) <= 0xDBFF) {

                        if (end+1 < value.length()) {

                            if (value.charAt(end+1) >= 0xDC00 && value.charAt(end+1) <= 0xDFFF) {
                                end++;
                            }
                        }
                    }
                }
                // When end is -1 this produces the empty string.
                result = value.substring(start, end+1);
            }
            return new StringValue(result);
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    /**
     * Returns the index of the character in a string if the string were
     * actually 1:1 with the number of UTF-16 characters it contained (handles UTF-16 surrogate
     * pairs correctly).
     *
     * @param        index            an <code>int</code> value
     * @param        text            a <code>String</code> value
     * @return        an <code>int</code> value which contains the result, or -1
     *                if it lies past the end of the string.
     */

    private int findIndex(int index, String text) {

        int end    = text.length();
        int	result;

        // Step through each character; a high surrogate does not use up a
        // position, so a surrogate pair counts only once.

        for (result = 0; index > 0 && result < end; result++) {

            if (text.charAt(result) >= 0xD800 && text.charAt(result) <= 0xDFFF) {

                if (text.charAt(result) < 0xDC00) continue;
            }

            index--;
        }

        // -1 means the string ran out before index characters had been skipped.
        if (result < end) return result;
        else return -1;
    }


    public String toString() {
        return "substring";
    }


    private static FunctionSignature createSignature() {
        Class[] args = new Class[2];

        args[0] = StringValue.getArgType();
        args[1] = NumberValue.getArgType();
        Class[] optionalArgs = new Class[1];

        optionalArgs[0] = NumberValue.getArgType();
        return new FunctionSignature(new ExpandedQName("","substring"),
                                     StringValue.getArgType(),args, optionalArgs);
    }
}
