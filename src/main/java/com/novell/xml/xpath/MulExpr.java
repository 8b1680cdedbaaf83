/*
 * Implements XPath multiplication by evaluating both operands against the same node and context,
 * converting each to a number and wrapping the product in a NumberValue.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class MulExpr extends NumberExpr implements Expression {
    public MulExpr(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    public String toString() {
        return lhs.toString() + " * " + rhs.toString();
    }

    public ExpressionValue evaluate(Node node, ExpressionContext context)
        throws XPathEvaluationException
    {
        // NaN on either side gives NaN, and infinity times zero also gives NaN.
        return new NumberValue(lhs.evaluate(node, context).getNumberValue()
            * rhs.evaluate(node, context).getNumberValue());
    }
}
