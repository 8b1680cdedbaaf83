package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;

/**
 * Implements round() through Math.round, so for example 2.5 becomes 3 and -2.5 becomes -2.
 */
public class xpathRound extends Function {
    public xpathRound() {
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
        double number;

        try {
            number = ((ExpressionValue)args[0]).getNumberValue();

            // NOTE: Math.round() is *not* exactly XPath 1.0 round(); for example
            // NaN yields 0 and very large values are clamped to the long range.

            return new NumberValue(Math.round(number));
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "round";
    }

    private static FunctionSignature createSignature() {
        Class[] args = new Class[1];

        args[0] = NumberValue.getArgType();
        return new FunctionSignature(new ExpandedQName("","round"),
                                     NumberValue.getArgType(), args);
    }
}
