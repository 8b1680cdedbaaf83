/*
 * Implements XPath contains(). Both arguments are converted to strings, and the function returns a
 * BooleanValue that is true when the second string occurs anywhere in the first. The signature
 * declares two string parameters.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

// boolean contains(string, substring)
public class xpathContains extends Function {
    public xpathContains() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            ExpressionValue arg1 = (ExpressionValue) args[0];
            ExpressionValue arg2 = (ExpressionValue) args[1];
            // The match is exact and case-sensitive. indexOf of an empty string is 0, so
            // contains(x, '') is true for every x, while contains('', 'a') is false.
            return new BooleanValue(arg1.getStringValue().indexOf(arg2.getStringValue()) != -1);
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException("pe11");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "contains";
    }

    private static FunctionSignature createSignature() {
        return new FunctionSignature(new ExpandedQName("", "contains"), BooleanValue
                .getArgType(), new Class[] { StringValue.getArgType(),
                StringValue.getArgType() });
    }
}
