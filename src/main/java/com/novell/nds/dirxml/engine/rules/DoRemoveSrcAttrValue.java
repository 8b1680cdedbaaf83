/*
 * Reuses the add-value action's parsing, then sets base and direct flags to FOC_DIRECT_SRC and the
 * operation to remove-value.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoRemoveSrcAttrValue extends DoAddDestAttrValue
{
	protected DoRemoveSrcAttrValue(Element e, RuleStaticContext ruleContext) 
		throws VRDException 
	{
		super(e, ruleContext);

		baseFlags = RuleUtil.FOC_DIRECT_SRC;
		directFlags = RuleUtil.FOC_DIRECT_SRC;
		subOp = "remove-value";
	}
}
