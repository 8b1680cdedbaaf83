/*
 * Tests the name of the current operation, taken as the node's element name. Only EQUAL with mode
 * MODE_CASE is accepted. A name attribute is rejected, and name is then set to null.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfOperation extends Condition {

	IfOperation(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_EQUAL:
			if (mode != MODE_CASE) {
				throw new VRDException(9128, RuleUtil.getNodeLocation(e),
					e.getAttributeNS(null, "mode"), //$NON-NLS-1$
					"mode", e.getNodeName()); //$NON-NLS-1$
			}
			if (name.length() != 0) {
				throw new VRDException(9128, RuleUtil.getNodeLocation(e),
					e.getAttributeNS(null, "name"), "name", //$NON-NLS-1$ //$NON-NLS-2$
					e.getNodeName());
			}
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
		// For example, an add element yields the single value "add".
		return new Object[] { node.getNodeName() };
	}

}
