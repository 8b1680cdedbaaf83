/*
 * Tests whether the current node carries a password child element. Only AVAILABLE is accepted, and
 * a name attribute is rejected.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

class IfPassword extends Condition {

	IfPassword(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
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
		// The first password child with no namespace is returned as an Element, not as its text.
		// The method returns null when there is none.
		Element pw = XdsUtil.getFirstChildElementByTagNameNS(node, null,
			"password"); //$NON-NLS-1$
		if (pw != null) {
			return new Object[] { pw };
		}
		return null;
	}

}
