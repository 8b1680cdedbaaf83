package com.novell.xsl.pattern;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	the pattern "/", matching the root node: a document,
	or the document fragment at the root of a result tree
	fragment
*/
public class RootPattern implements Pattern {

	public String toString () {
		return "/";
	}

	/** @return true if the node is a root node */
	public boolean match (Node node, ExpressionContext context) {
		int type = node.getNodeType ();
		// A document fragment counts as a root, so "/" also matches the root of a result tree
		// fragment.
		return type == Node.DOCUMENT_NODE ||
				type == Node.DOCUMENT_FRAGMENT_NODE;
	}

	/**
		@return 0.5, "/" is none of the forms XSLT gives
		a lower priority
	*/
	public double getDefaultPriority () {
		return 0.5;
	}

	/**
		@return 0, documents and document fragments both
		match
	*/
	public int getTarget () {
		return 0;
	}

	/** @return null, the root has no name */
	public ExpandedQName getTargetName () {
		return null;
	}

	public void dump (PrintWriter out, int indent) {
		XPathUtil.dump (this, out, indent);
	}
}
