/*
 * Tests a property of the operation data attached to the current node. The constructor accepts
 * AVAILABLE or EQUAL with a non-empty name. At evaluation the node is wrapped in OperationData,
 * and the named attribute is read from its op-data element.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.OperationData;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfOpProperty extends Condition {

	IfOpProperty(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
			// The inner switch returns or throws in every case, so control never reaches the outer
			// default.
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
		default:
			throw new VRDException(9128, RuleUtil.getNodeLocation(e),
				e.getAttributeNS(null, "op"), "op", //$NON-NLS-1$ //$NON-NLS-2$
				e.getNodeName());
		}
	}

	Object[] getPrimaryValues(Element node, RuleDynamicContext rdc)
		throws VRDException {
		Element operationData = new OperationData(node).getOpData();
		// hasAttributeNS is checked first so that an absent property yields null instead of DOM's
		// empty string.
		if(operationData!=null && operationData.hasAttributeNS(null, name)){
			return new Object[]{ operationData.getAttributeNS(null,name) };
		}
		return null;
	}

}
