/*
 * Implements XPath subtraction: both operands are evaluated against the same node and context,
 * each is converted to a number, and the difference is wrapped in a new NumberValue.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class MinusExpr extends NumberExpr implements Expression {
    public MinusExpr(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    public String toString() {
        return lhs.toString() + " - " + rhs.toString();
    }

    public ExpressionValue evaluate(Node node, ExpressionContext context)
        throws XPathEvaluationException
    {
        // The left operand is evaluated before the right, following Java's left-to-right operand
        // order.
        return new NumberValue(lhs.evaluate(node, context).getNumberValue()
            - rhs.evaluate(node, context).getNumberValue());
    }
}
