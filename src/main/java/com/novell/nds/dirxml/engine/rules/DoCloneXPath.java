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

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *	CloneXPath Rule command.
 */
class DoCloneXPath extends Action implements VariableBindings, RuleContextProvider
{
	protected String srcExpressionString;	///< @c src-expression attribute
	protected String destExpressionString;	///< @c dest-expression attribute
	protected DOMEvaluator srcExpression;
	protected DOMEvaluator destExpression;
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
	protected DoCloneXPath(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		super(elem,staticContext);

		srcExpressionString = RuleUtil.getAttrString(elem,"src-expression",null); 
		destExpressionString = RuleUtil.getAttrString(elem,"dest-expression",null); 

		//	Both expressions are resolved against the policy element.
		Element	rootElem = XdsUtil.getFirstAncestorElementByTagNameNS(elem,null,"policy");

		try {
			srcExpression = new DOMEvaluator(srcExpressionString, rootElem, staticContext.loader, this);
		} catch (IllegalArgumentException e) {
			throw new VRDException(9130, location, srcExpressionString, e.toString());
		}

		try {
			destExpression = new DOMEvaluator(destExpressionString, rootElem, staticContext.loader, this);
		} catch (IllegalArgumentException e) {
			throw new VRDException(9130, location, destExpressionString, e.toString());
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
		currentDynamicContext = dynamicContext;
		try {
			// Both sets are evaluated before any change, so inserting clones cannot alter which
			// nodes get selected.
			NodeSet srcNodes = dynamicContext.evaluateXPath(srcExpression, xdsDoc).getNodeSetValue();
			NodeSet destNodes = dynamicContext.evaluateXPath(destExpression, xdsDoc).getNodeSetValue();

			// Every source node is copied into every destination element; with 2 sources and 3
			// destinations that is 6 copies.
			for(Node destNode = destNodes.first(); destNode != null; destNode = destNodes.next()) {
				if(destNode.getNodeType() == Node.ELEMENT_NODE) {
					Element destElem = (Element)destNode;

					// Each destination restarts the source set with first().
					for(Node srcNode = srcNodes.first(); srcNode != null; srcNode = srcNodes.next()) {
						switch(srcNode.getNodeType())
						{
							case Node.ATTRIBUTE_NODE: {
								// Attributes are set rather than appended, replacing any
								// same-named attribute on the destination.
								destElem.setAttributeNode((Attr)destElem.getOwnerDocument().importNode(srcNode,true));
								break;
							}
							// A document node contributes its children, since a whole document
							// node cannot be appended to an element.
							case Node.DOCUMENT_NODE: {
								// Add the child nodes of the document
								for(Node n = srcNode.getFirstChild(); n != null; n = n.getNextSibling()) {
									destElem.appendChild(destElem.getOwnerDocument().importNode(n,true));
								}
								break;
							}
							default: {
								destElem.appendChild(destElem.getOwnerDocument().importNode(srcNode,true));
								break;
							}
					}
				}
					DOMUtil.addNamespaceDecls(destElem);
				} else {
					// A non-element destination aborts the action, and copies already made stay in
					// place.
					throw new VRDException(9147,location, display);
				}
			}
		} catch(XPathEvaluationException e) {
			throw new VRDException(9131, location, display, e.toString());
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
