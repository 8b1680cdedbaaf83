package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *	AppendXMLText Rule command.
 */
class DoAppendXMLText extends Action implements VariableBindings, RuleContextProvider
{
	protected String expressionString;	///< @c expression attribute
	protected DOMEvaluator expression;
	protected RuleDynamicContext currentDynamicContext;

	protected Arg argString = null;	///< @c arg-string parameter


	/**
	 *	Constructor -- save args list and any configuration data
	 *	(All other information will need to be regenerated at runtime
	 *	to take into account various state information.)
	 *
	 *	@param elem	The XML Element for this action.
	 *	@param staticContext	The static context for this action.
	 *	@exception VRDException if there was a problem analyzing
	 *				the element.
	 */
	protected DoAppendXMLText(Element elem, RuleStaticContext staticContext) throws VRDException {
		super(elem,staticContext);

		expressionString = RuleUtil.getAttrString(elem,"expression",null); 

		// The expression is resolved against the enclosing policy element.
		Element	rootElem = XdsUtil.getFirstAncestorElementByTagNameNS(elem,null,"policy");

		try {
			expression = new DOMEvaluator(expressionString, rootElem, staticContext.loader, this);
		} catch (IllegalArgumentException e) {
			throw new VRDException(9130, location, expressionString, e.toString());
		}

		Arg[] args = Arg.getArgs(elem,staticContext);

		if(args != null && args.length != 0) {
			for(int i = 0; i < args.length; i++) {
				if(i > 0) { // Only one arg allowed
					throw new VRDException(9124,args[i].location,
							args[i].getTypeElementName(),elem.getNodeName());
				}
				switch(args[i].getType()) {
					case Arg.TYPE_STRING:
						argString = args[i];
						break;
					default:
						throw new VRDException(9124,args[i].location,
								args[i].getTypeElementName(),elem.getNodeName());
				}
			}
		}

		// arg-string is mandatory; with no arg at all construction fails here.
		if(argString == null) {
			throw new VRDException(9127,location,"arg-string");
		}
	}


	/**
	 *	Apply the action.
	 *
	 *	@param xdsDoc	The XDS input document.
	 *	@param dynamicContext	Context maintained across actions.
	 *	@return Whether this apply() has ended the rule (eg. <do-veto>).
	 *	@exception VRDException if there was a problem on apply().
	 */
	boolean apply(Element xdsDoc, RuleDynamicContext dynamicContext)
			throws VRDException
	{
		// The dynamic context must be stored first so that variables in the string arg and the
		// XPath see the current run.
		currentDynamicContext = dynamicContext;
		String value = argString.evaluate(xdsDoc,dynamicContext).toString();
		// Nothing to append for an empty string
		if (value.length() != 0) {
			try {
				NodeSet nodes = dynamicContext.evaluateXPath(expression, xdsDoc).getNodeSetValue();

				for(Node node = nodes.first(); node != null; node = nodes.next()) {
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						//	Add the text node.
						((Element)node).appendChild(node.getOwnerDocument().createTextNode(value));
						// normalize merges the new text with adjacent text nodes, so appending "b"
						// to "a" leaves a single text node "ab".
						node.normalize();
					} else {
						// Non-element targets such as attributes or text nodes are rejected.
						throw new VRDException(9147,location, display);
					}
				}
			} catch(XPathEvaluationException e2) {
				throw new VRDException(9131, location, display, e2.toString());
			} catch (DOMException e) {
				throw new VRDException(e);
			}
		}
		return false;
	}


	//	Implementation of RuleContextProvider interface
	//
	// @return	The static context for this rule.

	public RuleStaticContext getStaticContext() {
		return staticContext;
	}


	// @return	The dynamic context for this rule.

	public RuleDynamicContext getDynamicContext() {
		return currentDynamicContext;
	}



	// Implementation of VariableBindings interface

	public Expression getVariable(ExpandedQName name) {
		// Variables are only supported in no-namespace.
		if (!name.getNamespaceName().isEmpty()) return null;

		// Return an XPathVariable bound to this action's contexts.
		return new XPathVariable(name.getLocalPart(), this);
	}


}
