/*
 * The = operator: both operands are evaluated and passed to compareOperands with operator code 0,
 * which chooses node-set, boolean, number or string equality from their types; each call returns a
 * new BooleanValue.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class EqualsExpr extends ComparisonExpr
	implements Expression
{

    public EqualsExpr(Expression lhs, Expression rhs)
    {
        super(lhs, rhs);
    }

    public String toString()
    {
        return (new StringBuffer()).append(lhs.toString()).append(" = ").append(rhs.toString()).toString();
    }

    public ExpressionValue evaluate(Node context, ExpressionContext eContext)
        throws XPathEvaluationException
    {
        ExpressionValue lhsRes = lhs.evaluate(context, eContext);
        ExpressionValue rhsRes = rhs.evaluate(context, eContext);
        return new BooleanValue(compareOperands(lhsRes, rhsRes, 0));
    }
}
