/*
 * Tests the destination DN carried on the event node itself, read from its dest-dn attribute. The
 * constructor permits AVAILABLE, EQUAL, IN_CONTAINER and IN_SUBTREE and rejects any name
 * attribute. It then sets name to null, since no attribute is looked up by name.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfDestDn extends Condition {

	IfDestDn(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
		case OP_IN_CONTAINER:
		case OP_IN_SUBTREE:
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
		// an empty attribute value means there is no destination DN
		String destDn = node.getAttributeNS(null, "dest-dn"); //$NON-NLS-1$
		if (destDn.length() != 0) {
			// The single value is the raw DN string.
			return new Object[] { destDn };
		}
		return null;
	}

}
