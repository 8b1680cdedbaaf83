package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *	AppendXMLElement Rule command.
 */
class DoAppendXMLElement extends Action implements VariableBindings, RuleContextProvider
{
	protected String expressionString;	///< @c expression attribute
	protected String name;				///< @c name attribute
	protected String namespaceURI = null;	///< namespace URI for the prefix of the given name.
	protected DOMEvaluator expression;
	protected RuleDynamicContext currentDynamicContext;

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
	protected DoAppendXMLElement(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		super(elem,staticContext);

		expressionString = RuleUtil.getAttrString(elem,"expression",null); 
		name = RuleUtil.getAttrString(elem,"name",null);

		//	Namespace declarations and the expression are resolved against the policy element.
		Element	rootElem = XdsUtil.getFirstAncestorElementByTagNameNS(elem,null,"policy");

		// A prefixed name needs its namespace from a declaration on the policy element; an
		// unprefixed name keeps namespaceURI null.
		int colonPos = name.indexOf(':');
		if (colonPos != -1) {
			namespaceURI = RuleUtil.getNamespaceDecl(rootElem, name.substring(0,colonPos));
		}

		try {
			// Parse errors surface at construction as error 9130, not at apply time.
			expression = new DOMEvaluator(expressionString, rootElem, staticContext.loader, this);
		} catch (IllegalArgumentException e) {
			throw new VRDException(9130, location, expressionString, e.toString());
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
		// The dynamic context is saved before evaluation because variable lookups during the XPath
		// call read it back through getDynamicContext.
		currentDynamicContext = dynamicContext;
		try {
			NodeSet nodes = dynamicContext.evaluateXPath(expression, xdsDoc).getNodeSetValue();
			// Each selected element gets its own new empty child element, and a node set with
			// nothing in it changes nothing.
			for(Node node = nodes.first(); node != null; node = nodes.next()) {
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					//	Add the new element.
					Element	eAdd = node.getOwnerDocument().createElementNS(namespaceURI, name);
					((Element)node).appendChild(eAdd);
					// Namespace declarations are added to the new element itself.
					DOMUtil.addNamespaceDecls(eAdd);
				} else {
					// Any non-element node in the result aborts the action; elements handled
					// before it keep their additions.
					throw new VRDException(9147,location, display);
				}
			}
		} catch(XPathEvaluationException e2) {
			throw new VRDException(9131, location, display, e2.toString());
		} catch (DOMException e) {
			throw new VRDException(e);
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
