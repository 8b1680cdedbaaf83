/*
 * Implements XPath false(). It takes no arguments and always returns a new BooleanValue holding
 * false.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;

// boolean false()
public class xpathFalse extends Function {
    public xpathFalse() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        // there are no predefined args
        return new BooleanValue(false);
    }

    /**
     * Marks the result as independent of arguments and context, so the function can be treated as
     * a constant.
     */
    public boolean isConstant() {
        return true;
    }

    public String toString() {
        return "false";
    }

    private static FunctionSignature createSignature() {
        return new FunctionSignature(new ExpandedQName("", "false"), BooleanValue
                .getArgType());
    }
}
