package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.result.ResultHandler;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class TemplateCollection implements Template {
	private Template[] templates;
	private Node nsContext;

	public TemplateCollection(Template[] templates, Node nsContext) {
		// An empty array is stored as null, so instantiateTemplates does nothing and skips the
		// state push.
		this.templates = (templates.length > 0) ? templates : null;
		this.nsContext = nsContext;
	}

	public Template[] getTemplates() {
		// Never returns null; callers get an empty array for an empty collection.
		return (templates != null) ? templates : new Template[0];
	}

	public void dump(PrintWriter out, int level) {
		if (templates != null) {
			for (int i = 0; i < templates.length; ++i) {
				templates[i].dump(out, level + 1);
			}
		}
	}

	protected void instantiateTemplates(
		ProcessingEnv env,
		Node context,
		ResultHandler handler)
		throws XSLException {

		if (templates != null) {
			// The context namespace declarations become the local
			// result tree namespace declarations.  So save the
			// state before instantiating the template and restore
			// after

			env.getContext().pushState();
			// popState runs in finally, so a failing child still restores the namespace state
			// pushed above.
			try {
				for (int i = 0; i < templates.length; ++i) {
					// Set namespace context for template
					env.getContext().setNamespaceContext(templates[i].getNamespaceContext());

					// Instantiate template
					templates[i].instantiate(env, context, handler);
				}

			} finally {
				env.getContext().popState();
			}
		}
	}

	public Node getNamespaceContext() {
		return nsContext;
	}

}
