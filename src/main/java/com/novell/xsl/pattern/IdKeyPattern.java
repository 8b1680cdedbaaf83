package com.novell.xsl.pattern;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	the patterns id(Literal) and key(Literal, Literal)

	A node matches if it is in the node-set the function
	call returns when evaluated with the node as context
	node, that is in the node's own document.
*/
public class IdKeyPattern implements Pattern {

	/**
		create an IdKeyPattern
		@param call the id() or key() function call
	*/
	public IdKeyPattern (Expression call) {
		this.call = call;
	}

	public String toString () {
		return call.toString ();
	}

	/** @return true if the node is selected by the function call */
	public boolean match (Node node, ExpressionContext context) throws XPathEvaluationException {
		// The call is evaluated again for every node tested, with that node as context, so id()
		// and key() look in the node's own document. A node matches only if it is in the result.
		return call.evaluate (node, context).getNodeSetValue ().contains (node);
	}

	/**
		@return 0.5, the priority of any pattern that is not
		a single node test
	*/
	public double getDefaultPriority () {
		return 0.5;
	}

	/**
		@return 0, the selected nodes may be of any type
	*/
	public int getTarget () {
		return 0;
	}

	/** @return null, the selected nodes may have any name */
	public ExpandedQName getTargetName () {
		return null;
	}

	public void dump (PrintWriter out, int indent) {
		XPathUtil.dump (this, out, indent);
	}

	private Expression call;
}
