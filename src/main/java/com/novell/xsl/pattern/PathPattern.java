package com.novell.xsl.pattern;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
	a path pattern in the form:
	Pattern "/" StepPattern  or  Pattern "//" StepPattern

	A node matches "a/b" if it matches b and its parent
	matches a; it matches "a//b" if it matches b and any
	ancestor matches a. "/b" and "//b" use a RootPattern
	for the left side, "id('x')/b" an IdKeyPattern.
*/
public class PathPattern implements Pattern {

	/**
		create a PathPattern
		@param parent the pattern the parent (or an ancestor)
		must match
		@param step the pattern the node itself must match
		@param descendant true for "//", false for "/"
	*/
	public PathPattern (Pattern parent, Pattern step, boolean descendant) {
		this.parent = parent;
		this.step = step;
		this.descendant = descendant;
	}

	public String toString () {
		String separator = descendant ? "//" : "/";
		// The root pattern prints as "/" itself, so "/b" must not become "//b".
		if (parent instanceof RootPattern)
			return separator + step;
		else
			return parent + separator + step;
	}

	/** @return true if the node matches this pattern */
	public boolean match (Node node, ExpressionContext context) throws XPathEvaluationException {
		// The step is tested first, so a node can be rejected before any ancestors are walked.
		if (!step.match (node, context))
			return false;
		Node ancestor = getParent (node);
		if (!descendant)
			return ancestor != null && parent.match (ancestor, context);
		// "//" walks up to and including the root node, so "//b" (a RootPattern on the left)
		// matches any b below a document or fragment. It stops at the first ancestor that matches.
		for (; ancestor != null; ancestor = getParent (ancestor)) {
			if (parent.match (ancestor, context))
				return true;
		}
		return false;
	}

	/**
		@return 0.5, the priority of any pattern with more
		than one step
	*/
	public double getDefaultPriority () {
		return 0.5;
	}

	/**
		@return value indicating what types of nodes
		this pattern matches
		@see Node#getNodeType
	*/
	public int getTarget () {
		// The matched node is the one the step tests, so its target is this pattern's target.
		return step.getTarget ();
	}

	/**
		@return the expanded-name of matching nodes, or
		null if no name or if any name matches
	*/
	public ExpandedQName getTargetName () {
		return step.getTargetName ();
	}

	public void dump (PrintWriter out, int indent) {
		XPathUtil.dump (this, out, indent);
	}

	/**
		@return the parent of a node in the XPath sense: an
		attribute's parent is its owner element
	*/
	private static Node getParent (Node node) {
		Node result = node.getParentNode ();
		// A plain DOM attribute has no parent, so its owner element is used instead. This makes
		// "a/@b" match.
		if (result == null && node.getNodeType () == Node.ATTRIBUTE_NODE)
			result = ((Attr)node).getOwnerElement ();
		return result;
	}

	private Pattern parent;
	private Pattern step;
	private boolean descendant;
}
