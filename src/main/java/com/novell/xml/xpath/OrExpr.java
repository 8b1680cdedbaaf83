/*
 * Implements XPath or: the left operand's boolean value decides whether the right operand is
 * needed at all, and the result is wrapped in a BooleanValue.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class OrExpr extends BooleanExpr
    implements Expression
{
    public OrExpr(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    public String toString() {
        return lhs.toString() + " or " + rhs.toString();
    }

    public ExpressionValue evaluate(Node node, ExpressionContext context)
        throws XPathEvaluationException
    {
        // If the left side is a non-empty node set, it converts to true and the right side is
        // never evaluated.
        ExpressionValue lhsEv = lhs.evaluate(node, context);

        // The right side is only evaluated when the left side is false
        return new BooleanValue(
            lhsEv.getBooleanValue()
            || rhs.evaluate(node, context).getBooleanValue() );
    }
}
