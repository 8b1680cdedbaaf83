package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Condition on the node's class-name attribute; it takes no name, so a supplied name is rejected.
 */
class IfClassName extends Condition {

	IfClassName(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
			if (name.length() != 0) {
				throw new VRDException(9128, RuleUtil.getNodeLocation(e),
					e.getAttributeNS(null, "name"), "name", //$NON-NLS-1$ //$NON-NLS-2$
					e.getNodeName());
			}
			// Name is cleared after validation so later code never sees the empty string.
			name = null;
			return;
		default:
			throw new VRDException(9128, RuleUtil.getNodeLocation(e),
				e.getAttributeNS(null, "op"), "op", //$NON-NLS-1$ //$NON-NLS-2$
				e.getNodeName());
		}
	}

	Object[] getPrimaryValues(Element node, RuleDynamicContext rdc)
		throws VRDException {
		// attribute semantics make it easy to tell when we don't have a class
		// name just by the String value if we can get one.
		String className = node.getAttributeNS(null, "class-name"); //$NON-NLS-1$
		// An absent attribute reads as an empty string, which is reported as null.
		if (className.length() != 0) {
			return new Object[] { className };
		}
		return null;
	}

}
