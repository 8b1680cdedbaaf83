/*
 * Evaluates an XPath expression against the context node and writes its string value to the result
 * handler. An empty string produces no characters call at all. With a Serializer handler, the
 * escaping flag is set only around the write and then set back to false. Evaluation and output
 * errors are reported through the ProcessingEnv rather than thrown.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.result.Serializer;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ValueOfTemplate implements Template {
	private final Expression stringExpr;
	private final boolean noEscaping;
	private final Node nsContext;

	public ValueOfTemplate(
		Expression stringExpr,
		boolean noEscaping,
		Node nsContext) {
		this.stringExpr = stringExpr;
		this.noEscaping = noEscaping;
		this.nsContext = nsContext;
	}

	public Expression getExpr() {
		return stringExpr;
	}

	/** Instantiate this Template, inserting a string to the result handler. */
	public void instantiate(
		ProcessingEnv env,
		Node context,
		ResultHandler handler)
		throws XSLException {
		Trace.traceTemplate("value-of");
		try {
			ExpressionValue v =
				env.getContext().evaluate(context, stringExpr);
			Trace.traceSelect(stringExpr, v);
			// Empty strings are skipped, so a value-of over an empty node-set writes no characters
			// event.
			if (v.getStringValue().length() > 0) {
				// If handler is a Serializer, check disable-output-escaping flag
				if (handler instanceof Serializer) {
					((Serializer) handler).noTextEscaping(noEscaping);
					// The flag is set back to false right after the write, so later text is
					// escaped again.
					handler.characters(v.getStringValue());
					((Serializer) handler).noTextEscaping(false);
				} else {
					handler.characters(v.getStringValue());
				}
			}

		} catch (IllegalNodeException e) {
			env.reportError(getNamespaceContext(), "pe7");
		} catch (ResultException e) {
			env.reportError(
				getNamespaceContext(),
				"pe8",
				e.getMessage());
		} catch (XPathEvaluationException e) {
			// Evaluation failures are reported like output failures, so instantiate returns
			// normally and writes nothing for this instruction.
			env.reportError(
				getNamespaceContext(),
				"pe2",
				e.getMessage());
		}

	}

	public Node getNamespaceContext() {
		return nsContext;
	}

	/** Dumps a ValueOfTemplate object for debugging. */
	public void dump(PrintWriter out, int level) {
		Util.indent(out, level);
		out.println("value-of");
		Util.indent(out, level);
		out.println("    expression");
		stringExpr.dump(out, level + 1);
	}
}
