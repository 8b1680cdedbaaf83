/*
 * Implements the XPath boolean() function. The single argument, already an ExpressionValue, is
 * converted by its own getBooleanValue and wrapped in a new BooleanValue. The signature declares
 * one ExpressionValue parameter, so any value type is accepted.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathParserException;

// boolean boolean(object)
public class xpathBoolean extends Function {
    public xpathBoolean() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            // If the argument is not an ExpressionValue, the cast throws ClassCastException. An
            // empty array throws ArrayIndexOutOfBoundsException. Both are turned into evaluation
            // exceptions below.
            ExpressionValue argVal = (ExpressionValue) args[0];
            return new BooleanValue(argVal.getBooleanValue());
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException(XPathParserException.WRONG_PARAM_TYPE);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException(XPathParserException.TOO_FEW_PARAMS);
        }
    }

    public String toString() {
        return "boolean";
    }

    private static FunctionSignature createSignature() {
        try {
            return new FunctionSignature(new ExpandedQName("", "boolean"), BooleanValue
                    .getArgType(), new Class[] { Class
                    .forName("com.novell.xml.xpath.ExpressionValue") });
        } catch (ClassNotFoundException never) {
            // ExpressionValue is imported by this file, so this lookup resolves. A failure here
            // would surface as an Error while the function object is being constructed.
            throw new Error(never.getLocalizedMessage());
        }
    }
}
