package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	The apply-imports template. This template processes the
	current rule at the next lower import precedence. This
	is used when a stylesheet redefines a template but
	still uses the original template to do some processing.
		
*/
public class ApplyImportsTemplate implements Template {

	/**
		create the apply-imports template
		@param nsContext node used to provide namespace
		context for expression parsing
	*/
	public ApplyImportsTemplate (Node nsContext) {
		this.nsContext = nsContext;
	}


	/**
		apply the current rule using any rules with lower
		import precedence.
	*/
	public void instantiate(ProcessingEnv env, Node node, ResultHandler resultHandler)
			throws XSLException {
		Trace.traceTemplate("apply-imports");
		// apply-imports needs a current template rule. Without one, pe1 is reported and nothing is
		// output.
		if (env.getCurrentRule () == null)
			env.reportError (getNamespaceContext (), "pe1");
		else
			env.processWithImports (node, resultHandler);
	}

	/**
		dump the template and it's subtree to the specified
		stream
	*/
	public void dump (PrintWriter out, int level) {
		Util.indent (out, level);
		out.println("apply-imports");
	}

	/**
		@return the node used to provide the namespace
		context for parsing patterns and expressions in
		this template
		@see Template#getNamespaceContext
	*/
	public Node getNamespaceContext ()  {
		return nsContext;
	}

	private final Node nsContext;
}
