/*
 * Holds the steps of a location path in order and evaluates them depth-first. Each node a step
 * yields becomes the context node for the next step, and every node reached past the last step is
 * added to the result node-set.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class RelativeLocationPath extends NodeSetExpr implements Expression
{

	public RelativeLocationPath(Step step)
	{
		steps = new Step[1];
		steps[0] = step;
	}

	public RelativeLocationPath(Step[] steps)
	{
		this.steps = steps;
	}

	public RelativeLocationPath(RelativeLocationPath lhs,
			RelativeLocationPath rhs)
	{
		// Concatenates the two step arrays, left steps first. For example, a lhs of 2 steps and a
		// rhs of 1 give lhs in slots 0 and 1 and rhs in slot 2.
		steps = new Step[lhs.steps.length + rhs.steps.length];
		int i = 0;
		for (i = 0; i < lhs.steps.length; i++)
			steps[i] = lhs.steps[i];
		for (int j = 0; j < rhs.steps.length; j++)
			steps[i++] = rhs.steps[j];
	}

	public String toString()
	{
		String buffer = steps[0].toString();
		for (int i = 1; i < steps.length; i++)
			buffer = new StringBuffer().append(buffer).append('/')
					.append(steps[i].toString()).toString();

		return buffer;
	}

	public ExpressionValue evaluate(Node ctx,
			ExpressionContext context) throws XPathEvaluationException
	{
		NodeSet result = new NodeSet();
		evalStep(result, 0, ctx, context);

		return result;
	}

	protected void evalStep(NodeSet result,
			int index,
			Node ctx,
			ExpressionContext context) throws XPathEvaluationException
	{
		if (index >= steps.length)
		{
			result.add(ctx);
		}
		else
		{
			steps[index].setup(ctx, context);
			Node node = steps[index].first();
			while (node != null)
			{
				evalStep(result, index+1, node, context);
				node = steps[index].next();
			}
			steps[index].done();
		}
	}

	private Step[] steps;
}
