package com.novell.xsl.process;

import com.novell.xml.xpath.AxisChild;
import com.novell.xml.xpath.ContextNodeList;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	The apply-templates template. Process the current node's
	children, or nodes selected by the select pattern.
	A subset of the nodes selected may be processed, and
	the order of processing may be specified.
		
*/
public class ApplyTemplatesTemplate implements Template {

	/**
		create an apply-templates template
		without a select pattern to apply templates to the
		current nodes children
		@param mode the mode of the templates to apply
		@param nsContext node used to provide namespace
		context for expression parsing
	*/
	public ApplyTemplatesTemplate (Mode mode, Node nsContext) {
		select = null;
		this.mode = mode;
		sortCriteria = null;
		params = null;
		this.nsContext = nsContext;
	}

	/**
		create an apply-templates template
		@param select expression that selects the nodes
		to that apply-templates is applied to
		@param mode the mode of the templates to apply
		@param sortCriteria how the selected nodes
		should be sorted before applying templates
		to them
		@param params templates that provide the values
		of parameters to called templates
		@param nsContext node used to provide namespace
		context for expression parsing
	*/
	public ApplyTemplatesTemplate (Expression select,
								Mode mode,
								SortCriteria sortCriteria,
								Template [] params,
								Node nsContext) {
		this.select = select;
		this.mode = mode;
		this.sortCriteria = sortCriteria;
		this.params = params;
		this.nsContext = nsContext;
	}

	/** @return the select expression of this template */
	public Expression getSelect () {
		return select;
	}

	/** @return the mode of this template */
	public Mode getMode () {
		return mode;
	}

	/** @return the sort criteria of this template */
	public SortCriteria getSortCriteria () {
		return sortCriteria;
	}
	/** modify the mode of this template, this is used during
		parsing to correctly default the mode */
	public void setMode (Mode m) {
		mode = m;
	}

	/**
		Apply templates of the context node's children
	*/
	public void instantiate(ProcessingEnv env, Node node, ResultHandler resultHandler)
			throws XSLException {
		Trace.traceTemplate("apply-templates", mode);
		// Nothing is done when there is no select and the node has no children. Nothing is done
		// for an attribute node, even with a select.
		if (!(select == null && !node.hasChildNodes ()) &&
				node.getNodeType () != Node.ATTRIBUTE_NODE) {
			// Context state, parameters and variables are pushed here and popped in reverse order
			// in the finally blocks.
			env.getContext ().pushState ();
			try {
				env.pushParameters ();
				env.pushVariables ();
				try {
					// with-param values are instantiated against the current node, each in its own
					// namespace context, before select is evaluated.
					if (params != null) {
						for (int i = 0;
									i < params.length;
										i++) {
							env.getContext ().setNamespaceContext (
										params[i]
									.getNamespaceContext ());
							params[i].instantiate (
										env, node, resultHandler);
						}
					}
					ContextNodeList nodeList;
					if (select != null) {
						// Parameter instantiation may have changed the namespace context, so this
						// template's context is set again before select is evaluated.
						env.getContext ().setNamespaceContext (getNamespaceContext ());
						nodeList = env.getContext ().evaluate (
										node, select).getNodeSetValue ();
						Trace.traceSelect (select, (ExpressionValue) nodeList);
					}
					else {
						nodeList = new AxisChild ();
						((AxisChild)nodeList).setup (node, env.getContext ());
					}
					// Sorting happens before the list becomes the context list, so position() in
					// called templates follows the sorted order.
					if (sortCriteria != null)
						nodeList = sortCriteria.sort (
										env, node, nodeList);
					env.getContext ().setContextNodeList (
										nodeList);
					for (Node child = nodeList.first ();
									child != null;
										child = nodeList.next ())
						env.process (child, mode, resultHandler);
				}
				catch (XPathEvaluationException e) {
					// An XPath error stops processing of the remaining nodes, but parameters and
					// variables are still popped.
					env.reportError (getNamespaceContext (),
										"pe2", e.getMessage ());
				}
				finally {
					env.popVariables ();
					env.popParameters ();
				}
			}
			finally {
				env.getContext ().popState ();
			}
		}
	}

	/**
		@return the node that provides the namespace
		context for parsing patterns and expressions in
		this template
		@see Template#getNamespaceContext
	*/
	public Node getNamespaceContext ()  {
		return nsContext;
	}

	/**
		dump the template and it's subtree to the specified
		stream
	*/
	public void dump (PrintWriter out, int level) {
		Util.indent (out, level);
		out.print("apply-templates");
		if (mode != Mode.DEFAULT_MODE)
			out.print(" mode=" + mode.getName ());
		out.println ();
		if (select != null) {
			Util.indent (out, level+1);
			out.println("select");
			select.dump (out, level+2);
		}
		if (sortCriteria != null)
			sortCriteria.dump (out, level+1);
	}

	private final Expression select;
	/**
	 * This field is not final, because BuiltInTemplateRule changes the mode of its shared instance
	 * for each call.
	 */
	private Mode mode;
	private final SortCriteria sortCriteria;
	private final Template[] params;
	private final Node nsContext;
}
