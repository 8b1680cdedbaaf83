/*
 * Implements XPath floor(). The argument is converted with getNumberValue, rounded down and
 * returned as a new NumberValue. The signature declares one number parameter.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;

// number floor(number)
public class xpathFloor extends Function {
    public xpathFloor() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            ExpressionValue argVal = (ExpressionValue) args[0];
            // Math.floor rounds toward negative infinity, so 2.9 gives 2.0 and -2.1 gives -3.0.
            // NaN and the infinities are returned unchanged.
            return new NumberValue(Math.floor(argVal.getNumberValue()));
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException("pe11");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "floor";
    }

    private static FunctionSignature createSignature() {
        return new FunctionSignature(new ExpandedQName("", "floor"), NumberValue
                .getArgType(), new Class[] { NumberValue.getArgType() });
    }
}
