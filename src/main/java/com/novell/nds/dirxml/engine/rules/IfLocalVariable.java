/*
 * Tests a local variable by looking its name up in the dynamic context's localVariables at
 * evaluation time. Only AVAILABLE and EQUAL with a non-empty name are accepted.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfLocalVariable extends Condition {

	IfLocalVariable(Element e, RuleStaticContext rsc) throws VRDException {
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
		Object v = rdc.localVariables.get(name);
		// A null lookup result yields null rather than a one-element array holding null.
		if (v == null) {
			return null;
		} else {
			return new Object[] { v };
		}
	}

}
