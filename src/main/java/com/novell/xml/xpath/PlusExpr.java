/*
 * Adds two expressions as numbers. Each side is evaluated against the same context node, left
 * before right, and converted with getNumberValue; the sum is returned as a NumberValue.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class PlusExpr extends NumberExpr implements Expression
{

	public PlusExpr(Expression lhs,
			Expression rhs)
	{
		super(lhs, rhs);
	}

	public String toString()
	{
		return new StringBuffer().append(lhs.toString())
				.append(" + ")
				.append(rhs.toString()).toString();
	}

	public ExpressionValue evaluate(Node ctx, ExpressionContext context)
			throws XPathEvaluationException
	{
		double lhsValue = lhs.evaluate(ctx, context).getNumberValue();
		double rhsValue = rhs.evaluate(ctx, context).getNumberValue();

		return new NumberValue(lhsValue + rhsValue);
	}
}
