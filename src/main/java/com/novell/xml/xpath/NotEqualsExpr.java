/*
 * Implements the != operator by evaluating both operands against the same node and context and
 * passing them to the inherited compareOperands with code 3.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class NotEqualsExpr extends ComparisonExpr implements Expression {
    public NotEqualsExpr(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    public String toString() {
        return lhs.toString() + " != " + rhs.toString();
    }

    public ExpressionValue evaluate(Node node, ExpressionContext context)
        throws XPathEvaluationException
    {
        // Unlike OrExpr, both sides are always evaluated, left first, before any comparison takes
        // place.
        ExpressionValue lhsEv = lhs.evaluate(node, context);
        ExpressionValue rhsEv = rhs.evaluate(node, context);

        return new BooleanValue( compareOperands(
            lhsEv, rhsEv, 3) );
    }
}
