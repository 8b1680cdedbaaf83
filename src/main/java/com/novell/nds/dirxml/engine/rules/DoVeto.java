/*
 * Vetoes the current operation by detaching the input element from its parent, then returns true.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoVeto extends Action {
	protected DoVeto(Element elm, RuleStaticContext staticContext) throws VRDException {
		super(elm, staticContext);
	}

	boolean apply(Element input, RuleDynamicContext dynamicContext) throws VRDException {
		input.getParentNode().removeChild(input);
		return true;
	}
}
