/*
 * Filters the node list of an ExpressionContext through an expression and presents the nodes that
 * pass as a ContextNodeList of their own. setup() binds the context before iteration; first()
 * resets the position, count and current node and starts the scan; next() continues it; done()
 * unbinds the context. A Mark saves and restores both this object's counters and the underlying
 * context's own mark, which is what lets count() look ahead without disturbing iteration.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class Predicate implements ContextNodeList
{

	public Predicate(Expression expr)
	{
		this.expr = expr;
	}

	public String toString()
	{
		return new StringBuffer().append('[').append(expr.toString()).append(']')
				.toString();
	}

	/**
	* Stores the ExpressionContext whose nodes this predicate filters.
	*/
	public void setup(ExpressionContext context)
	{
		this.context = context;
	}

	/**
	* Releases the ExpressionContext.  Subsequent calls to first() and next()
	* return null until setup() is called again.
	*/
	public void done()
	{
		context = null;
	}

	public Node first() throws XPathEvaluationException
	{
		init();
		if (context == null)
			return null;

		currentNode = context.first();
		while (currentNode != null && !evaluate(currentNode))
			currentNode = context.next();

		// Only a node that passed raises the index, so position() is 1 after first() if any node
		// matched and 0 otherwise.
		return incPosition(currentNode);
	}

	public Node next() throws XPathEvaluationException
	{
		if (context == null)
			return null;

		currentNode = context.next();
		while (currentNode != null && !evaluate(currentNode))
			currentNode = context.next();

		return incPosition(currentNode);
	}

	/**
	* Returns the number of nodes returned so far that satisfied the
	* predicate.
	*/
	public int position()
	{
		return index;
	}

	public int count() throws XPathEvaluationException
	{
		// The count is computed once, by running next() to the end and reading the final position,
		// then returning to the mark so the caller resumes where it was. It stays cached until
		// first() resets it to -1.
		if (count == -1)
		{
			ContextListMark mark = getMark();
			count = position();

			while (next() != null)
				;

			int lastPosition = position();
			returnToMark(mark);

			count = lastPosition;
		}

		return count;
	}

	public int order()
	{
		return (context == null) ? DOCUMENT_ORDER : context.order();
	}

	public ContextListMark getMark()
	{
		return new Mark(this);
	}

	public Node returnToMark(ContextListMark _mark)
	{
		Mark mark = (Mark)_mark;
		mark.restoreState(this);

		return currentNode;
	}

	/**
	* Advances the position if currentNode is not null.
	*
	* @return currentNode
	*/
	private Node incPosition(Node currentNode)
	{
		if (currentNode != null)
			index++;

		return currentNode;
	}

	private boolean evaluate(Node ctx)
			throws XPathEvaluationException
	{
		// The position is read before the expression runs, so a numeric result is compared with
		// this node's place in the context list. For example, a result of 2 keeps only the node
		// for which context.position() is 2.
		int position = context.position();
		ExpressionValue value = expr.evaluate(ctx, context);

		//a numeric result selects the node at that position
		return (value.getValueType() == ExpressionValue.NUMBER)
				? position == value.getNumberValue()
				: value.getBooleanValue();
	}

	private void init()
	{
		index = 0;
		count = -1;
		currentNode = null;
	}

	private Expression expr;
	private ExpressionContext context = null;
	private Node currentNode;
	private int index;
	private int count;

	private class Mark implements ContextListMark
	{
		public Mark(Predicate predicate)
		{
			index = predicate.index;
			count = predicate.count;
			// This requires a bound context, since the context's own mark is captured along with
			// this predicate's counters.
			contextMark = predicate.context.getMark();
			currentNode = predicate.currentNode;
		}

		public void restoreState(Predicate predicate)
		{
			predicate.index = index;
			predicate.count = count;
			predicate.context.returnToMark(contextMark);
			predicate.currentNode = currentNode;
		}

		private int index;
		private int count;
		private ContextListMark contextMark;
		private Node currentNode;
	}
}
