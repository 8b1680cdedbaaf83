/*
 * Implements starts-with(): it returns true when the string value of the first argument begins
 * with the string value of the second.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

public class xpathStartsWith extends Function {

    public xpathStartsWith() {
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
            // No context types are declared, so the two arguments are at 0 and 1;
            // String.startsWith is case-sensitive, so starts-with("abc", "ab") is true and
            // starts-with("abc", "AB") is false.
            return new BooleanValue(((ExpressionValue)args[0])
              .getStringValue().startsWith(
              ((ExpressionValue)args[1]).getStringValue()));
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }


    public String toString() {
        return "starts-with";
    }

    private static FunctionSignature createSignature() {
        Class[] args = new Class[2];

        args[0] = StringValue.getArgType();
        args[1] = StringValue.getArgType();
        // Two required string arguments and no optional ones.
        return new FunctionSignature(new ExpandedQName("","starts-with"),
                                     BooleanValue.getArgType(), args);
    }
}
