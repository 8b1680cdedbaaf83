package com.novell.xsl.pattern;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ContextNodeList;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.Predicate;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	a selection pattern in the form:
	NodeTestPattern ("[" Expr "]" )*

	The child pattern (without predicates) selects a list
	of nodes, predicates are then applied along each
	axis. For example in the following pattern each
	predicate is applied along the "child" axis of the
	node selected by the pattern:

	child::*[child::TITLE][child::LIST]

	This pattern will select all the children of the current
	node that have TITLE and LIST elements as children.
	Contrast this to:

	child::*[*[TITLE][LIST]]

	which selects all the children of the current node
	that have a TITLE or LIST element as children.

*/

public class StepPattern implements Pattern {

	/**
		create a StepPattern
		@param pattern the child pattern of this pattern
	*/
	public StepPattern (NodeTestPattern pattern) {
		this.pattern = pattern;
	}

	/**
		create a StepPattern by appending a predicate
		to an existing one.
		@param pattern the pattern to append the predicate to
		@param predicate the predicate to append
	*/
	public StepPattern (StepPattern pattern,
							Predicate predicate) {
		// The node test and the existing Predicate objects are shared. The array is copied with
		// the new predicate appended, so the source pattern keeps its own predicate list.
		this.pattern = pattern.pattern;
		if (pattern.predicates != null) {
			predicates = new Predicate [pattern.predicates.length+1];
			int i = 0;
			for (i = 0; i < pattern.predicates.length; i++)
				predicates [i] = pattern.predicates [i];
			predicates [i] = predicate;
		}
		else {
			predicates = new Predicate [1];
			predicates [0] = predicate;
		}
	}
	public String toString () {
		if (predicates == null || predicates.length == 0)
			return pattern.toString ();
		else {
			String result = pattern.toString ();
			for (int i = 0; i < predicates.length; i++)
				result += predicates[i];
			return result;
		}
	}

	/** @return true if the node matches this pattern */
	public boolean match (Node node, ExpressionContext context) throws XPathEvaluationException {
		// The node test is checked first. Predicates run only on nodes that pass it, and with no
		// predicates the context is not touched.
		if (pattern.match (node, context)) {
			if (predicates == null)
				return true;
			context.pushState ();
			try {
				ContextNodeList list;
				// Attributes are not children, so they get an AttributeList. Other nodes get the
				// siblings that pass the node test, and predicates are evaluated against that
				// list.
				switch (node.getNodeType ()) {
				case Node.ATTRIBUTE_NODE:
					list = new AttributeList (node, pattern,
												context);
					break;
				default:
					list = new SiblingList (node, pattern,
												context);
					break;
				}
				context.setContextNodeList (list);
				return evaluatePredicate (0, node, context);
			}
			finally {
				// The context state is popped even when a predicate throws.
				context.popState ();
			}
		}
		else
			return false;
	}

	/**
		@return default priority of this pattern
	*/
	public double getDefaultPriority () {
		// Any predicate gives priority 0.5, whatever the node test's own priority is.
		if (predicates == null || predicates.length == 0)
			return pattern.getDefaultPriority ();
		else
			return 0.5;
	}
	/**
		@return value indicating what types of nodes
		this pattern matches
		@see Node#getNodeType
	*/
	public int getTarget () { 
		return pattern.getTarget ();
	}

	/**
		@return the expanded-name of matching nodes, or
		null if no name or if any name matches
	*/
	public ExpandedQName getTargetName () {
		return pattern.getTargetName ();
	}
	public void dump (PrintWriter out, int indent) {
		XPathUtil.dump (this, out, indent);
	}

	/**
	 * The node matches only if predicate `current` yields it and every later predicate does as
	 * well.
	 */
	private boolean evaluatePredicate (int current, Node node,
							ExpressionContext context) throws XPathEvaluationException {
		predicates[current].setup (context);
		Node candidate = predicates[current].first ();
		// Attribute nodes are compared with equals(); all other nodes are compared by identity.
		if (node.getNodeType () == Node.ATTRIBUTE_NODE) {
			while (candidate != null && !node.equals (candidate))
				candidate = predicates[current].next ();
		}
		else {
			while (candidate != null && candidate != node)
				candidate = predicates[current].next ();
		}
		if (candidate == null)
			return false;
		// The last predicate has been passed, so the node matches.
		if (current+1 >= predicates.length) {
			return true;
		}
		//
		// the test nodes are in document right now,
		// so we use a new instance of the context
		// so that predicateList's state is not 
		// affected and can be used for next ()
		// calls
		//
		ExpressionContext newContext = new ExpressionContext (context);
		// Predicates apply in sequence. In child::*[TITLE][LIST] the node must pass [TITLE] and
		// then [LIST].
		newContext.setContextNodeList (predicates[current]);
		return evaluatePredicate (current+1, node, newContext);
	}

	private NodeTestPattern pattern;
	private Predicate[] predicates = null;
}
