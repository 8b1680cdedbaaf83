package com.novell.xsl.process;

import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.AttributeAfterChildException;
import com.novell.xsl.result.IllegalNameException;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.result.TextResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	An attribute templates in an xsl:stylesheet

	@see TemplateCollection
*/
public class AttributeTemplate extends TemplateCollection {


	/**
		create an attribute template
		@param name expression used to compute name of attribute
		attribute
		@param namespace expression used to compute namespace name
		attribute. Should be null if no namespace specified.
		@param templates templates that output the content of the
		attribute, may be null if there is no content
		@param importance store the importance of the stylesheet it was
		loaded from in case an attribute set needs to have its features
		merged into another (with the new item taking precedence). The
		precedence of stylesheets is not necessarily the order they are
		parsed 
		@param position position of the attribute among the attribute
		of with the same importance (out of the parse order)
		@param nsContext the node to be used for a namespace context
		in expressions
	*/
	public AttributeTemplate (Expression name, Expression namespace,
											Template[] templates,
											int importance,
											int position,
											Node nsContext) {
		super (templates, nsContext);
		this.name = name;
		this.namespace = namespace;
		this.importance = importance;
		this.position = position;
	}

	/** @return the name expression of this attribute */
	public Expression getNameExpression () {
		return name;
	}

	/**
		@return the namespace expression, or null if the
		namespace will be inherited (or absent) 
	*/
	public Expression getNamespaceExpression () {
		return namespace;
	}

	/** @return the position of this attribute */
	public int getPosition () {
		return position;
	}

	/** @return the importance of this attribute */
	public int getImportance () {
		return importance;
	}

	/**
		instantiate templates of this template collection
	*/
	public void instantiate(ProcessingEnv env, Node node, ResultHandler resultHandler)
			throws XSLException {
		Trace.traceTemplate("attribute");
		String nameValue = null;
		try {
			nameValue = env.getContext ().evaluate (
					node, name)
						.getStringValue ();
			// An invalid name is reported as pe5, but processing continues with that name.
			if (! XMLUtil.isQName (nameValue)) {
				env.reportError (getNamespaceContext (),
							"pe5", nameValue);
			}
			// The prefix is the text before the first colon, or "" when there is none.
			int colon = nameValue.indexOf (':');
			String prefix;
			if (colon != -1)
				prefix = nameValue.substring (0, colon);
			else
				prefix = "";
			NamespaceName nsName = null;
			// Without a namespace attribute, only a prefixed name gets a namespace, taken from the
			// prefix. An unprefixed name gets none.
			if (namespace == null) {
				if (prefix.length () > 0)
					nsName = env.getContext ().
								getNamespaceName (prefix);
			}
			else
				nsName = new NamespaceName (env.getContext ().evaluate (node, namespace).getStringValue ());

			//
			// the xmlns prefix is renamed to _xmlns
			//
			if (prefix.equals ("xmlns")) {
				prefix = "_" + prefix;
				nameValue = prefix + nameValue.substring
									(colon,
									nameValue.length ());
			}
			// The content templates are instantiated into a text handler to obtain the attribute's
			// string value.
			TextResultHandler valueHandler = new TextResultHandler ();
			instantiateTemplates (env, node, valueHandler);
			String tvalue = valueHandler.getText ();
			// The namespace is declared on the result before the attribute is written, and only if
			// it is non-empty. A default namespace does not apply to attributes, so an unprefixed
			// name in a namespace gets a generated prefix.
			if (nsName != null && !nsName.isEmpty ()) {
				if (prefix.length () == 0) {
					prefix = "ns0";
					nameValue = prefix + ":" + nameValue;
				}
				ProcessingEnv.resultNamespace (resultHandler, prefix, nsName);
			}

			resultHandler.attribute (nameValue, tvalue);
		}
		catch (XPathEvaluationException e) {
			env.reportError (getNamespaceContext (),
								"pe2", e.getMessage ());
		}
		catch (AttributeAfterChildException e) {
			// pe6 means the attribute came after a child had already been added to the element.
			env.reportError (getNamespaceContext (),
								"pe6", nameValue);
		}
		catch (IllegalNameException e) {
			env.reportError (getNamespaceContext (),
								"pe5", nameValue);
		}
		catch (IllegalNodeException e) {
			env.reportError (getNamespaceContext (),
								"pe7", nameValue);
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
		out.println("attribute");
		Util.indent (out, level+1);
		out.println("name");
		name.dump (out, level+2);
		super.dump (out, level);
	}

	private final Expression name;
	private final Expression namespace;
	private final int importance;
	private final int position;
}
