/*
 * Evaluates the left expression to a node-set and makes it the context node list. It then runs the
 * relative location path from each of its nodes and unions every result into one node-set.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class PathExpr extends NodeSetExpr implements Expression
{

	public PathExpr(Expression lhs, RelativeLocationPath rhs)
	{
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public ExpressionValue evaluate(Node ctx, ExpressionContext context)
			throws XPathEvaluationException
	{
		NodeSet base = lhs.evaluate(ctx, context).getNodeSetValue();

		// The pushed state is popped in the finally block, so the context is restored even when a
		// step throws.
		context.pushState();
		try
		{
			context.setContextNodeList(base);

			NodeSet result = new NodeSet();
			Node node = base.first();
			while (node != null)
			{
				result.union(rhs.evaluate(node, context).getNodeSetValue());
				node = base.next();
			}

			return result;
		}
		finally
		{
			context.popState();
		}
	}

	private Expression lhs;
	private RelativeLocationPath rhs;
}
