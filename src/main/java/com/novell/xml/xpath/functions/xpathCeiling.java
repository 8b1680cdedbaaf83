/*
 * Implements XPath ceiling(). The argument is converted with getNumberValue, rounded up and
 * returned as a new NumberValue. The signature declares one number parameter and a number result.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;

// number ceiling(number)
public class xpathCeiling extends Function {
    public xpathCeiling() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            ExpressionValue argVal = (ExpressionValue) args[0];
            // Math.ceil rounds toward positive infinity, so 2.1 gives 3.0 and -2.1 gives -2.0. NaN
            // and the infinities come back unchanged.
            return new NumberValue(Math.ceil(argVal.getNumberValue()));
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException("pe11");
        } catch (ArrayIndexOutOfBoundsException e) {
            // pe9 is the literal value of XPathParserException.TOO_FEW_PARAMS. An empty argument
            // array ends up here.
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "ceiling";
    }

    private static FunctionSignature createSignature() {
        return new FunctionSignature(new ExpandedQName("", "ceiling"), NumberValue
                .getArgType(), new Class[] { NumberValue.getArgType() });
    }
}
