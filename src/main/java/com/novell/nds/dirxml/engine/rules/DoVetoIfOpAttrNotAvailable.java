package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoVetoIfOpAttrNotAvailable extends Action {

	private String name;

	protected DoVetoIfOpAttrNotAvailable(Element elm, RuleStaticContext staticContext) throws VRDException {
		super(elm, staticContext);

		name = RuleUtil.getAttrString(elm, "name", null);
	}

	boolean apply(Element input, RuleDynamicContext dynamicContext) throws VRDException {
		/* If we can't get values, we've accomplished our task. Veto */
		if (RuleUtil.getValues(input, name, 5) == null) {
			// Remove the operation.
			input.getParentNode().removeChild(input);
			return true;
		}
		return false;
	}
}
