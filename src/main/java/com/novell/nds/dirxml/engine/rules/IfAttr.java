/*
 * Evaluates an attribute condition by reading the named attribute's values from the current node
 * (primary) or from a source instance fetched for that node (secondary). The constructor accepts
 * only AVAILABLE and EQUAL with a non-empty name. Both value methods pick lookup flags from the
 * operator in the same way before calling RuleUtil.getValues.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfAttr extends Condition {

	IfAttr(Element e, RuleStaticContext rsc) throws VRDException {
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

	Object[] getPrimaryValues(Element node, RuleDynamicContext rdc)
		throws VRDException {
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
		return RuleUtil.getValues(node, name, flags);
	}

	Object[] getSecondaryValues(Element node, RuleDynamicContext rdc)
		throws VRDException {
		Element e;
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
		// A null instance means nothing could be fetched, so null is returned without calling
		// getValues.
		e = RuleUtil.getSrcInstance(node, name, staticContext, rdc);
		if (e == null) {
			return null;
		}
		return RuleUtil.getValues(e, name, flags);
	}

}
