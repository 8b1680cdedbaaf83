/*
 * Numeric division: both operands are evaluated against the same context, left first, converted to
 * numbers and divided as Java doubles.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class DivExpr extends NumberExpr
    implements Expression
{

    public DivExpr(Expression lhs, Expression rhs)
    {
        super(lhs, rhs);
    }

    public String toString()
    {
        return (new StringBuffer()).append(lhs.toString()).append(" div ").append(rhs.toString()).toString();
    }

    public ExpressionValue evaluate(Node context, ExpressionContext eContext)
        throws XPathEvaluationException
    {
        double lhsRes = lhs.evaluate(context, eContext).getNumberValue();
        double rhsRes = rhs.evaluate(context, eContext).getNumberValue();
        // Double division never throws: 1 div 0 gives Infinity and 0 div 0 gives NaN.
        return new NumberValue(lhsRes / rhsRes);
    }
}
