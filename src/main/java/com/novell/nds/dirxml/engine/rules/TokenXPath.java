/*
 * Compiles the expression attribute once into a DOMEvaluator scoped by the nearest ancestor policy
 * element, then evaluates it for each input through the dynamic context. The token also serves as
 * the evaluator's variable bindings and context provider. expand stores the current dynamic
 * context before evaluating, so the XPathVariable objects made by getVariable read local variables
 * from that context.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DOMEvaluator;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Element;

class TokenXPath extends Token implements VariableBindings, RuleContextProvider {

    TokenXPath(Element node, RuleStaticContext staticContext, boolean legacy) throws VRDException {
	super (node, staticContext, legacy);

	String expr = RuleUtil.getAttrString (node, "expression", null);

	try {
	    // Use the loader from rule static context.
	    xpathExpression =
		new DOMEvaluator (
		    expr, XdsUtil.getFirstAncestorElementByTagNameNS (node, null, "policy"),
		    staticContext.loader, this);
	} catch (IllegalArgumentException ex) {
	    // A malformed expression surfaces here as IllegalArgumentException and is reported at load
	    // time along with the expression text.
	    throw new VRDException (
		9130,
		RuleUtil.getNodeLocation (node), expr, ex.toString ());
	}
    }

    Object expand(Element input, RuleDynamicContext dc)
    throws VRDException {
	// This must come before evaluation, because variables reach the dynamic context through
	// getDynamicContext while the expression runs.
	currentRuleDynamicContext = dc;
	try {
	    return dc.evaluateXPath(xpathExpression, input);
	} catch (XPathEvaluationException e) {
	    throw new VRDException(9131, location, display, e.toString());
	}
    }


    public RuleStaticContext getStaticContext() {
	return staticContext;
    }

    public RuleDynamicContext getDynamicContext() {
	return currentRuleDynamicContext;
    }

    public Expression getVariable(ExpandedQName name) {
	NamespaceName ns = name.getNamespaceName();
	if (!ns.isEmpty()) {
	    // We only support non-namespace variables
	    return null;
	}
	return new XPathVariable(name.getLocalPart(), this);
    }

    private DOMEvaluator xpathExpression;

    private RuleDynamicContext currentRuleDynamicContext;
}
