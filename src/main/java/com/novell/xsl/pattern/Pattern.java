package com.novell.xsl.pattern;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathEvaluationException;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	an XSLT match pattern, as used by the match attribute
	of xsl:template and xsl:key and the count and from
	attributes of xsl:number
*/
public interface Pattern {

	/**
		@param node the node to test
		@param context the expression context used to
		evaluate predicates and functions
		@return true if the node matches this pattern
	*/
	public boolean match (Node node, ExpressionContext context)
							throws XPathEvaluationException;

	/**
		@return the default priority of this pattern
		as defined by XSLT 1.0 section 5.5
	*/
	public double getDefaultPriority ();

	/**
		@return the DOM node type of the nodes this
		pattern can match, or 0 if it can match more than
		one type
		@see Node#getNodeType
	*/
	public int getTarget ();

	/**
		@return the expanded-name of matching nodes, or
		null if no name or if any name matches
	*/
	public ExpandedQName getTargetName ();

	/**
		write a representation of the pattern
		@param out the stream to write to
		@param indent the indent depth
	*/
	public void dump (PrintWriter out, int indent);
}
