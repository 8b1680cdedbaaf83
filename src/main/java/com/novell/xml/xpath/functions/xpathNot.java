/*
 * Implements not(): it negates the boolean value of its single argument.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;

public class xpathNot extends Function {
    public xpathNot() {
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
            // The signature declares no context types, so the argument is at index 0 rather than
            // 2; not(x) is true exactly when getBooleanValue on x gives false.
            return new BooleanValue(!((ExpressionValue)args[0]).getBooleanValue());
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }


    public String toString() {
        return "not";
    }

    private static FunctionSignature createSignature() {
        Class[] args = new Class[1];

        args[0] = BooleanValue.getArgType();
        // Exactly one required BooleanValue argument and no optional ones.
        return new FunctionSignature(new ExpandedQName("","not"),
                                     BooleanValue.getArgType(), args);
    }
}
