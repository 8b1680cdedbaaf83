package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 *	ClearSrcAttr rule command.
 */
class DoClearSrcAttrValue extends DoAddDestAttrValue
{
	/**
	 *	Constructor -- save args list and any configuration data
	 *	(All other information will need to be regenerated at runtime
	 *	to take into account various state information.)
	 *
	 *	@param elem	The XML Element for this action.
	 *	@param staticContext	The static context for this action.
	 *	@exception VRDException if there was a problem analyzing
	 *				the element.
	 */
	protected DoClearSrcAttrValue(Element elem, RuleStaticContext staticContext) throws VRDException {
		// As with the destination form, value args are rejected.
		super(elem,staticContext,false);

		needsClear = true;
		// This replaces baseFlags with bit 4 alone, marking the action as source-side.
		baseFlags = RuleUtil.FOC_DIRECT_SRC;
		directFlags = RuleUtil.FOC_DIRECT_SRC;
	}
}
