/*
 * Reuses the add-value action's parsing, then switches the inherited operation to remove-value
 * with the FOC_DIRECT_DEST direct flag.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoRemoveDestAttrValue extends DoAddDestAttrValue
{
	protected DoRemoveDestAttrValue(Element e, RuleStaticContext ruleContext) 
		throws VRDException 
	{
		super(e, ruleContext);

		baseFlags = 0;
		directFlags = RuleUtil.FOC_DIRECT_DEST;
		subOp = "remove-value";
	}
}
