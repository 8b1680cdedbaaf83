/*
 * Compiles the XPath in the rule element's "expression" attribute once, then on each apply
 * evaluates it against the input element and detaches the selected nodes that belong to the
 * input's own document. The class also acts as its own variable bindings and rule context, so the
 * expression resolves unqualified variables through the dynamic context saved by the latest apply.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DoStripXPath extends Action implements VariableBindings, RuleContextProvider {
	private String expressionString;
	private DOMEvaluator expression;
	private RuleDynamicContext currentDynamicContext;

	protected DoStripXPath(Element elm, RuleStaticContext staticContext) throws VRDException {
		super(elm, staticContext);
		expressionString = RuleUtil.getAttrString(elm, "expression", null);
		try {
			expression = new DOMEvaluator(expressionString, XdsUtil.getFirstAncestorElementByTagNameNS(elm, null, "policy"), staticContext.loader, this);
		} catch (IllegalArgumentException ex) {
			// A malformed expression is reported as error 9130 with the raw expression text.
			throw new VRDException(9130, location, expressionString, ex.toString());
		}
	}

	boolean apply(Element input, RuleDynamicContext dynamicContext) throws VRDException {
		// Set before evaluating, because getVariable hands this object to XPathVariable, which can
		// then read the current context through getDynamicContext.
		currentDynamicContext = dynamicContext;
		try {
			NodeSet result = dynamicContext.evaluateXPath(expression, input).getNodeSetValue();
			for (Node node = result.first(); node != null; node = result.next()) {
				// only nodes of the input document are removed
				if (node.getOwnerDocument() == input.getOwnerDocument()) {
					Node parent = node.getParentNode();
					// DOM attributes have no parent node, so they are detached through their owner
					// element instead of removeChild.
					if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
						Element ele = ((Attr) node).getOwnerElement();
						if (ele != null) {
							ele.removeAttributeNode((Attr) node);
						}
					} else {
						if (parent != null) {
							parent.removeChild(node);
						}
					}
				}
			}
			// Returns false even when nodes were removed.
			return false;
		} catch (XPathEvaluationException ex) {
			throw new VRDException(9131, location, display, ex.toString());
		}
	}

	public RuleStaticContext getStaticContext() {
		return staticContext;
	}

	public RuleDynamicContext getDynamicContext() {
		return currentDynamicContext;
	}

	/*
	 * Implement VariableBindings: variables without a namespace are resolved through this rule context.
	 */
	public Expression getVariable(ExpandedQName variable) {
		// Only variables with no namespace are bound here; qualified names get null.
		if (!variable.getNamespaceName().isEmpty()) {
			return null;
		}

		return new XPathVariable(variable.getLocalPart(), this);
	}
}
