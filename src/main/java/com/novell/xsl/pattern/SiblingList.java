package com.novell.xsl.pattern;

import com.novell.xml.xpath.ContextListMark;
import com.novell.xml.xpath.ContextNodeList;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

/**
	a node set of siblings of a node that match
	a pattern
	
*/
class SiblingList implements ContextNodeList {

	/**
		create a sibling node set for a pattern and
		context node
		@param contextNode the context node
		@param pattern the pattern to the sibling must match
		@param context the pattern expression context
	*/
	public SiblingList (Node contextNode, Pattern pattern,
							ExpressionContext context) {
		this.contextNode = contextNode;
		this.pattern = pattern;
		this.context = context;
	}

	//
	//	ContextNodeList methods
	//

	/**
		@return the first node in the node set or null
		if empty set
	*/
	public Node first () throws XPathEvaluationException {
		// The set is every child of the context node's parent that matches the pattern, and that
		// includes the context node itself. A node with no parent gives an empty set.
		position = 0;
		Node parent = contextNode.getParentNode ();
		sibling = parent != null ? parent.getFirstChild () : null;

		while (sibling != null &&
					!pattern.match (sibling, context))
			sibling = sibling.getNextSibling ();
		return incPosition (sibling);
	}

	/**
		move to the next node in the set
		@return the next node in the set or null if no
		more nodes
	*/
	public Node next () throws XPathEvaluationException {
		// Once sibling is null the set stays exhausted. Further next() calls return null and leave
		// position unchanged.
		if (sibling != null) {
			do
				sibling = sibling.getNextSibling ();
			while (sibling != null &&
					!pattern.match (sibling, context));
		}
		return incPosition (sibling);
	}

	/**
		@return the number of nodes in the set, or 0 if empty
	*/
	public int count () throws XPathEvaluationException {
		// A count of -1 means it has not been computed yet. The result is cached, and marks carry
		// it along.
		if (count == -1) {
			ContextListMark mark = getMark ();
			if (position () < 1)
				first ();
			// position counts every node fetched, so at the end of the walk it equals the size of
			// the set. For example, three matching siblings give position 3.
			while (next () != null)
				;
			int save = position ();
			// Restoring the mark puts the cursor back where the caller left it. count is assigned
			// after the restore because the mark still holds the old -1.
			returnToMark (mark);
			count = save;
		}
		return count;
	}

	/**
		@return the position of the last node fetched
		by first() or next(), or 0 if no node of this node-set
		has been fetched
	*/
	public int position () {
		return position;
	}

	/**
		@return number indicating the order of this node
		set in document order (if the order is known). A 1 is
		returned if the node set is in document order, a -1
		is returned if the node set is in reverse document
		order, or 0 if the document order is unknown
	*/
	public int order () {
		// Siblings are walked with getNextSibling from the parent's first child, so the set is
		// always in document order.
		return DOCUMENT_ORDER;
	}

	/**
		return a mark that can be passed to returnToMark() 
		to return to the node set to the state it was in when
		the mark was obtained.
		@return the object that represents the current state
		of the node set
	*/
	public ContextListMark getMark () {
		return new Mark (this); 
	}

	/**
		reset the node set to the state represented by `mark',
		that the last node returned from the set should have.
		@param mark the object returned from getMark() 
		that represents the desired node set state
		@return the node that was returned when the node
		set was in the state represented by `mark'
	*/
	public Node returnToMark (ContextListMark mark) {
		((Mark)mark).restoreState (this);
		return sibling;
	}

	//
	//	REQUIRES: sibling has been set properly
	//
	private Node incPosition (Node node) {
		// Only real nodes advance position, so returning null at the end keeps position at the
		// last node's index.
		if (node != null)
			position++;
		return node;
	}

	/**
	 * A snapshot of the cursor fields. contextNode, pattern and context never change after
	 * construction, so they are not saved.
	 */
	private class Mark implements ContextListMark {
		public Mark (SiblingList list) {
			sibling = list.sibling;
			position = list.position;
			count = list.count;
		}

		public void restoreState (SiblingList list) {
			list.sibling = sibling;
			list.position = position;
			list.count = count;
		}

		private Node sibling = null;
		private int position = 0;
		private int count = -1;
	}

	private Node sibling = null;
	private Node contextNode;
	private int position = 0;
	private int count = -1;
	private Pattern pattern;
	private ExpressionContext context;
}
