/*
 * Tests a global configuration value whose name is given by the condition. The constructor looks
 * the value up once in rsc.gcvDefs. getPrimaryValues then returns that same single-element array
 * on every call.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

import org.w3c.dom.Element;

class IfGlobalVariable extends Condition {
	private String[] variableValue = null;

	IfGlobalVariable(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);

		switch (op) {
		case OP_AVAILABLE:
		case OP_EQUAL:
			if (name.length() == 0) {
				throw new VRDException(9122, RuleUtil.getNodeLocation(e),
					"name", e.getNodeName()); //$NON-NLS-1$
			}
			// the value is resolved once, when the condition is built

			GCValue gcvValue = rsc.gcvDefs.getValue(name);
			if (gcvValue != null) {
				// When no such variable is defined, variableValue stays null and every evaluation
				// returns null.
				variableValue = new String[] {
					gcvValue.getValue() };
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
		return variableValue;
	}

}
