/*
 * Checks an attribute on the destination instance of the current node. Construction allows only
 * AVAILABLE or EQUAL with a non-empty name. getPrimaryValues fetches the instance through
 * RuleUtil.getDestInstance and reads the named attribute from it, using flags that depend on the
 * operator.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfDestAttr extends Condition {
	
	IfDestAttr(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
			if (name.length() == 0) {
				throw new VRDException(9122, RuleUtil.getNodeLocation(e),
					"name", e.getNodeName()); //$NON-NLS-1$
			}
			return;
		default:
			throw new VRDException(9128, RuleUtil.getNodeLocation(e),
				e.getAttributeNS(null, "op"), "op", //$NON-NLS-1$ //$NON-NLS-2$
				e.getNodeName());
		}
	}
	
	Object[] getPrimaryValues(Element node, RuleDynamicContext rdc) throws VRDException {		
		// lookup flags for RuleUtil.getValues depend on the operator
		int flags = 0;
		switch (op) {
		case OP_AVAILABLE:
			flags |= 5;
			break;
		case OP_EQUAL:
			flags |= 1;
			break;
		default:
			break;
		}
		Element e;	
		// Returns null when no destination instance is found, before any value lookup.
		e = RuleUtil.getDestInstance(node, name, staticContext, rdc);
		if (e == null) {
			return null;
		}
		return RuleUtil.getValues(e, name, flags);
	}
}
