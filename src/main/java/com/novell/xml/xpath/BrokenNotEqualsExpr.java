/*
 * Evaluates the = comparison and inverts its result, so it yields not(lhs = rhs). For node-sets
 * this differs from the pairwise comparison with operator 3: the set of texts "a" and "b" against
 * "a" gives false here, while operator 3 finds "b" and gives true.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class BrokenNotEqualsExpr extends EqualsExpr
	implements Expression
{

    public BrokenNotEqualsExpr(Expression lhs, Expression rhs)
    {
        super(lhs, rhs);
    }

    public String toString()
    {
        return (new StringBuffer()).append(lhs.toString()).append(" != ").append(rhs.toString()).toString();
    }

    public ExpressionValue evaluate(Node context, ExpressionContext eContext)
        throws XPathEvaluationException
    {
        BooleanValue lhs = (BooleanValue)super.evaluate(context, eContext);
        // EqualsExpr builds a new BooleanValue on every evaluation, so flipping it in place
        // affects no other holder.
        lhs.not();
        return lhs;
    }
}
