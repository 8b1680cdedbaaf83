/*
 * Instantiates the child templates of an otherwise branch against the context node, writing
 * directly to the given handler, and dumps itself as a labelled, indented tree.
 */
package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class OtherwiseTemplate extends TemplateCollection
{
	public OtherwiseTemplate (Template[] subTemplates, Node nsContext)
	{
		super(subTemplates, nsContext);
	}

	public void instantiate (ProcessingEnv proc, Node contextNode, ResultHandler handler) throws XSLException
	{
		Trace.traceTemplate("otherwise");
		instantiateTemplates(proc, contextNode, handler);
	}

	public void dump (PrintWriter out, int indent)
	{
		Util.indent(out, indent);
		out.println("otherwise");
		// Passes indent + 1 so the sub-templates appear nested under the label.
		super.dump(out, indent + 1);
	}
}
