package com.novell.xsl.pattern;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	a union pattern in the form:
	Pattern ("|" Pattern)*

	A node matches if it matches any of the patterns.
	Template rules are built one per pattern (XSLT 1.0
	section 5.5), see getPatterns().
*/
public class OrPattern implements Pattern {

	/**
		create an OrPattern
		@param patterns the alternatives, at least two
	*/
	public OrPattern (Pattern[] patterns) {
		// The array is kept as given and getPatterns returns that same array, so changing it
		// changes this pattern.
		this.patterns = patterns;
	}

	/**
		@return the alternatives of this pattern
	*/
	public Pattern[] getPatterns () {
		return patterns;
	}

	public String toString () {
		StringBuffer result = new StringBuffer ();
		for (int i = 0; i < patterns.length; i++) {
			if (i > 0)
				result.append ('|');
			result.append (patterns[i]);
		}
		return result.toString ();
	}

	/** @return true if the node matches any of the patterns */
	public boolean match (Node node, ExpressionContext context) throws XPathEvaluationException {
		// Stops at the first alternative that matches. The order of the alternatives only decides
		// which predicates get evaluated.
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].match (node, context))
				return true;
		}
		return false;
	}

	/**
		@return the highest default priority of the patterns
	*/
	public double getDefaultPriority () {
		// Needs at least one alternative, or indexing element 0 throws. Example: "para|*" gives
		// max(0, -0.5) = 0. Rules use one priority per branch instead, through getPatterns.
		double priority = patterns[0].getDefaultPriority ();
		for (int i = 1; i < patterns.length; i++)
			priority = Math.max (priority, patterns[i].getDefaultPriority ());
		return priority;
	}

	/**
		@return 0, the alternatives may match different
		node types
	*/
	public int getTarget () {
		return 0;
	}

	/**
		@return null, the alternatives may match different
		names
	*/
	public ExpandedQName getTargetName () {
		return null;
	}

	public void dump (PrintWriter out, int indent) {
		XPathUtil.dump (this, out, indent);
	}

	private Pattern[] patterns;
}
