/*
 * Builds a processing instruction in three steps. The target comes from evaluating the name
 * expression against the context node. The data comes from instantiating the child templates into
 * a text buffer. The target and data are then written to the result handler. Problems are reported
 * through ProcessingEnv.reportError, and no instruction is written when the target cannot be
 * evaluated or is not a valid name.
 */
package com.novell.xsl.process;

import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.IllegalNameException;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.result.TextResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class PITemplate extends TemplateCollection
{
	private final Expression name;

	public PITemplate (Expression name, Template[] subTemplates, Node nsContext)
	{
		super(subTemplates, nsContext);

		this.name = name;
	}

	public void instantiate (ProcessingEnv proc, Node contextNode, ResultHandler handler) throws XSLException
	{
		Trace.traceTemplate("processing-instruction");

		String target;

		try {
			target = proc.getContext().evaluate(contextNode, name).getStringValue();
		}
		catch (XPathEvaluationException e) {
			proc.reportError(getNamespaceContext(), ProcessException.EXPRESSION_ERROR, e.getMessage());
			return;
		}

		// A target must be an NCName and also pass isPITarget; otherwise an error is reported and
		// nothing is written.
		if (! XMLUtil.isNCName(target) || ! XMLUtil.isPITarget(target)) {
			proc.reportError(getNamespaceContext(), ProcessException.INVALID_NAME, target);
		}
		else {
			// Children write into a separate text handler, so their output becomes the instruction
			// data instead of reaching the main result.
			TextResultHandler piHandler = new TextResultHandler();

			instantiateTemplates(proc, contextNode, piHandler);

			String data = piHandler.getText();
			int index = data.lastIndexOf("?>");

			// Break up any "?>" in the data so it cannot end the instruction early.
			if (index >= 0) {
				// The error is reported, but processing continues with the repaired data.
				proc.reportError(getNamespaceContext(), ProcessException.INVALID_VALUE);

				StringBuffer buffer = new StringBuffer(data);

				// Searches run over the unchanged data from the last match backward, so the
				// earlier indices still line up in the buffer. For example, "a?>b?>" gets spaces
				// inserted at 5 and then at 2, giving "a? >b? >".
				do {
					buffer.insert(index + 1, ' ');
					index = data.lastIndexOf("?>", index - 2);
				}
				while (index >= 0);

				data = buffer.toString();
			}

			// Each handler failure maps to its own error code.
			try {
				handler.processingInstruction(target, data);
			}
			catch (IllegalNameException e) {
				proc.reportError(getNamespaceContext(), ProcessException.INVALID_NAME, target);
			}
			catch (IllegalNodeException e) {
				proc.reportError(getNamespaceContext(), ProcessException.INVALID_PARENT);
			}
			catch (ResultException e) {
				proc.reportError(getNamespaceContext(), ProcessException.RESULT_HANDLER_ERROR, e.getMessage());
			}
		}
	}

	public void dump (PrintWriter out, int indent)
	{
		Util.indent(out, indent);
		out.println("processing-instruction");
		Util.indent(out, indent + 1);
		out.println("name");
		name.dump(out, indent + 2);
		super.dump(out, indent);
	}
}
