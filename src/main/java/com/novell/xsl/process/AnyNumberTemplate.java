package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Assert;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	The number template with "any" level

	@see NumberTemplate
*/
public class AnyNumberTemplate extends NumberTemplate {

	/**
		create a new number template
		@param countPattern pattern used to select the nodes
		that are counted (this may be null in which case
		elements with the same name as the source node are
		counted).
		@param fromPattern pattern that indicates where to
		start counting. If the pattern is null, then counting
		started at the document root.
		@param formatExpr expression that is used to evaluate
		a format string
		@param langExpr a string expression used to specify
		"language"
		@param letterValueExpr another string expression used
		to specify the sequence of letters to use when formatting
		a number
		@param digitGroupSepExpr a string used to separate
		digits
		@param digitsPerGroupExpr a number used to specify
		the number of digits before the separator is used
		@param nsContext node that provides the namespace context
		for parsing prefixes in the various expressions
		@exception XSLException if an exception occurs parsing 
		the patterns and the format
	*/
	public AnyNumberTemplate (Pattern countPattern, Pattern fromPattern,
					Expression formatExpr, Expression langExpr,
					Expression letterValueExpr,
					Expression digitGroupSepExpr,
					Expression digitsPerGroupExpr,
					Node nsContext) throws XSLException {
		super (countPattern, fromPattern, formatExpr, langExpr,
					letterValueExpr, digitGroupSepExpr,
					digitsPerGroupExpr, null, nsContext);
	}

	/**
		format a number using this template
	*/
	public void instantiate(ProcessingEnv env, Node node, ResultHandler resultHandler)
			throws XSLException {
		Trace.traceTemplate("number");
		// A constant format is parsed once in advance. Otherwise the format, lang and letter-value
		// are evaluated for each node.
		ParsedFormat format = preparsedFormat;
		String digitGroupSep = null;
		// 0 is used when no grouping size is given. The cast truncates, so 3.7 becomes 3.
		int digitsPerGroup = 0;
		try {
			if (format == null) {
				String formatString = env.getContext ().evaluate (
							node, formatExpr).getStringValue ();
				String lang = null;
				String letterValue = null;
				if (langExpr != null)
					lang = env.getContext ().evaluate (
							node, langExpr).getStringValue ();
				if (letterValueExpr != null)
					letterValue = env.getContext ().evaluate (
							node, letterValueExpr).getStringValue ();
				format = new ParsedFormat (formatString, lang, letterValue);
			}
			if (digitGroupSepExpr != null)
				digitGroupSep = env.getContext ().evaluate (
							node, digitGroupSepExpr).getStringValue ();
			if (digitsPerGroupExpr != null)
				digitsPerGroup = (int) env.getContext ().evaluate (
							node, digitsPerGroupExpr)
								.getNumberValue ();

			// Counting walks from the document root. A node with no owner document, such as a
			// Document node, is used as the root itself.
			Node docNode = node.getOwnerDocument ();
			if (docNode == null)
				docNode = node;
			Assert.assertCondition (docNode.getParentNode () == null, "document node is not the root");
			// The walk never counts the numbered node itself, so the counter starts at 1 to
			// include it. Three matching nodes before it give 4.
			int[] counter = {1};
			// With no count pattern, a non-element node counts nothing and is always numbered 1.
			if (countPattern != null || node.getNodeType () == Node.ELEMENT_NODE)
				count (docNode, node, env.getContext (), counter);

			format.formatStart (resultHandler);
			format.formatNumber (counter[0], 0,
						digitGroupSep, digitsPerGroup, resultHandler);
			format.formatEnd (resultHandler);
		}
		catch (XPathEvaluationException e) {
			env.reportError (getNamespaceContext (),
						"pe2", e.getMessage ());
		}
		catch (IllegalNodeException e) {
			env.reportError (getNamespaceContext (),
						"pe7");
		}
		catch (ResultException e) {
			env.reportError (getNamespaceContext (),
						"pe8", e.getMessage ());
		}
	}

	/**
		dump the template and it's subtree to the specified
		stream
	*/
	public void dump (PrintWriter out, int level) {
		Util.indent (out, level);
		out.println("number level=any");
		super.dump (out, level+1);
	}

	private boolean count (Node candidate, Node node,
							ExpressionContext context, int[] counter)
								throws XSLException {
		try {
			// This is a preorder walk that stops at the numbered node. Only nodes before it,
			// including its ancestors, are counted.
			if (candidate == node)
				return true;

			// A from match restarts the count at 1 and takes precedence over the count test for
			// that node.
			if (fromPattern != null &&
					fromPattern.match (candidate, context))
				counter[0] = 1;
			else 	if (countPattern != null) {
				if (countPattern.match (candidate, context))
					counter[0]++;
			}
			else if (candidate.getNodeType () == Node
									.ELEMENT_NODE &&
					candidate.getNodeName ().equals (node.getNodeName ()))
				counter[0]++;
	
			Node child = candidate.getFirstChild ();
			while (child != null) {
				if (count (child, node, context, counter))
					return true;
				child = XPathUtil.getNextSibling (child);
			}
			return false;
		}
		catch (XPathEvaluationException e) {
			// Only the message is kept, and the error leaves instantiate as an XSLException.
			throw new XSLException (e.getMessage ());
		}
	}
}
