/*
 * Tests an entitlement by reading DirXML-SPEntitlements values and narrowing them with
 * RuleUtil.getEntitlementValues to the named entitlement and the stored driverGUID. The
 * constructor requires a non-empty name and reads the GUID from the dirxml.auto.driverguid global
 * configuration value. Primary values come from the current node, with flags chosen by the
 * operator. Secondary values come from the source instance when staticContext.fromNDS is set, and
 * from the destination instance otherwise.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfEntitlement extends Condition {
	/**
	 * Set in the constructor for every accepted operator and passed by both value methods.
	 */
	private String driverGUID;

	IfEntitlement(Element e, RuleStaticContext rsc) throws VRDException {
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
			driverGUID = rsc.gcvDefs.getValue("dirxml.auto.driverguid").getValue(); //$NON-NLS-1$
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
			flags |= 1;
			break;
		case OP_CHANGING:
			flags |= 3;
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
		Element[] results = RuleUtil.getValues(node,
			"DirXML-SPEntitlements", flags); //$NON-NLS-1$
		if (results == null) {
			return null;
		}
		// The final argument is true only for AVAILABLE and CHANGING.
		return RuleUtil.getEntitlementValues(results, name, driverGUID,
			(op == OP_AVAILABLE) || (op == OP_CHANGING));
	}

	Object[] getSecondaryValues(Element node, RuleDynamicContext rdc)
		throws VRDException {
		Element e;
		int flags = 0;
		// Only AVAILABLE and EQUAL produce secondary values; the three changing operators return
		// null.
		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
			flags |= 1;
			if (staticContext.fromNDS) {
				e = RuleUtil.getSrcInstance(node,
					"DirXML-SPEntitlements", staticContext, rdc); //$NON-NLS-1$
			} else {
				e = RuleUtil.getDestInstance(node,
					"DirXML-SPEntitlements", staticContext, rdc); //$NON-NLS-1$
			}
			if (e == null) {
				return null;
			}
			Element[] results = RuleUtil.getValues(e,
				"DirXML-SPEntitlements", flags); //$NON-NLS-1$
			if (results == null) {
				return null;
			}
			return RuleUtil.getEntitlementValues(results, name,
				driverGUID, op == OP_AVAILABLE);
		default:
			return null;
		}
	}

}
