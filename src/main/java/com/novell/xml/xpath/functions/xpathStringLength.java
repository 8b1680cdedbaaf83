/*
 * Implements string-length(): it takes the string value of the argument, or of the context node
 * when none is given, and counts characters so that each UTF-16 surrogate pair counts once.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import org.w3c.dom.Node;

public class xpathStringLength extends Function {

    public xpathStringLength() {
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
        String value;
        int i, len;
        // True only while the previous unit was a high surrogate, so a low surrogate right after
        // it is not counted a second time.
        boolean highSurrogate = false;

        try {
            if (args.length > 2) {

                value = ((ExpressionValue)args[2]).getStringValue();
            }
            else {
                value = XPathUtil.getNodeValue((Node)args[0]);
            }

            // String.length() counts UTF-16 code units; here a surrogate pair
            // counts as a single character.

            for (i = 0, len = 0; i < value.length(); i++) {

                // 0xD800 to 0xDFFF is the surrogate range; units from 0xDC00 up are low surrogates
                // and the rest are high.
                if (value.charAt(i) >= 0xD800 && value.charAt(i) <= 0xDFFF) {

                    if (value.charAt(i) >= 0xDC00) {
                        // A low surrogate right after a high surrogate was
                        // already counted with it.
                        if (highSurrogate) {
                            highSurrogate = false;
                            continue;
                        }
                        // A low surrogate with no high surrogate just before it counts as a
                        // character of its own.
                        highSurrogate = false;
                    }
                    else {
                        highSurrogate = true;
                    }
                }
                else {
                    highSurrogate = false;
                }
                // For "a", high, low, "b": "a" gives 1, the high surrogate gives 2, the low one is
                // skipped, and "b" gives 3; a high surrogate not followed by a low one still
                // counts as one.
                ++len;
            }

            return new NumberValue(len);
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "string-length";
    }


    private static FunctionSignature createSignature() {
        Class[] args = new Class[1];

        args[0] = StringValue.getArgType();
        // The string argument is optional after the required context types, so string-length()
        // with no argument measures the context node.
        return new FunctionSignature(new ExpandedQName("","string-length"),
                                     NumberValue.getArgType(), FunctionSignature.getContextArgTypes(),
                                     args);
    }
}
