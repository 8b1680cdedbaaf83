/*
 * Tests whether a named password exists in the engine configuration. Only AVAILABLE with a
 * non-empty name is accepted. At evaluation the configuration object is taken from ThreadGroupVars
 * under the registry key and asked for the password by name.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.ConfigAbstraction;
import com.novell.nds.dirxml.engine.ThreadGroupVars;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class IfNamedPassword extends Condition {

	IfNamedPassword(Element e, RuleStaticContext rsc) throws VRDException {
		super(e, rsc);
		switch (op) {
		case OP_AVAILABLE:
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
		// fetch a named password from the engine configuration
		String pw = null;
		ConfigAbstraction conf = (ConfigAbstraction) ThreadGroupVars
				.get("registry"); //$NON-NLS-1$
		// The method returns null when there is no configuration, when getNamedPassword throws, or
		// when the password is null. Otherwise the password string is the single value.
		if (conf != null) {
			try {
				pw = conf.getNamedPassword(name);
			} catch (VRDException e) {
				// treated as not found
			}
			if (pw != null) {
				return new Object[] { pw };
			}
		}
		return null;
	}
}
