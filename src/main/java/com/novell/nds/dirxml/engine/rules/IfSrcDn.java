package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Condition on the node's src-dn attribute; accepts operators 1, 5, 6 and 7 and forbids a name.
 */
class IfSrcDn extends Condition {

	IfSrcDn(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
		case OP_IN_CONTAINER:
		case OP_IN_SUBTREE:
			// The source DN is the only operand, so any name attribute is an error, reported with
			// the attribute's value.
			if (name.length() != 0) {
				throw new VRDException(9128, RuleUtil.getNodeLocation(e),
					e.getAttributeNS(null, "name"), "name", //$NON-NLS-1$ //$NON-NLS-2$
					e.getNodeName());
			}
			name = null;
			return;
		default:
			// Every other operator is rejected; the error carries the op attribute's text.
			throw new VRDException(9128, RuleUtil.getNodeLocation(e),
				e.getAttributeNS(null, "op"), "op", //$NON-NLS-1$ //$NON-NLS-2$
				e.getNodeName());
		}
	}

	Object[] getPrimaryValues(Element node, RuleDynamicContext rdc)
		throws VRDException {
		// an empty attribute value means there is no source DN
		String srcDn = node.getAttributeNS(null, "src-dn"); //$NON-NLS-1$
		if (srcDn.length() != 0) {
			return new Object[] { srcDn };
		}
		return null;
	}

}
