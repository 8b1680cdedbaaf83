/*
 * Tests an attribute within the current operation node, reading it straight from node with
 * RuleUtil.getValues rather than from a fetched instance. Unlike the source and destination
 * attribute conditions, it also accepts the three changing operators, each mapped to its own flag
 * value.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfOpAttr extends Condition {

	IfOpAttr(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
		case OP_CHANGING:
		case OP_CHANGING_FROM:
		case OP_CHANGING_TO:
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
		case OP_CHANGING:
			// CHANGING passes 7, which is the union of CHANGING_FROM's 2 and AVAILABLE's 5.
			flags |= 7;
			break;
		case OP_CHANGING_FROM:
			flags |= 2;
			break;
		case OP_CHANGING_TO:
		case OP_EQUAL:
			flags |= 1;
			break;
		default:
			break;
		}
		return RuleUtil.getValues(node, name, flags);
	}

}
