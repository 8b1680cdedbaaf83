/*
 * Implements XPath count(). The sole argument must already be a NodeSet, and its count() is
 * returned as a NumberValue. The signature declares one node-set parameter.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;

// number count(node-set)
public class xpathCount extends Function {
    public xpathCount() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            // There is no conversion here. A string or number argument fails this cast and is
            // reported with key pe11.
            NodeSet nodes = (NodeSet) args[0];
            return new NumberValue(nodes.count());
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException("pe11");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "count";
    }

    private static FunctionSignature createSignature() {
        return new FunctionSignature(new ExpandedQName("", "count"), NumberValue
                .getArgType(), new Class[] { NodeSet.getArgType() });
    }
}
