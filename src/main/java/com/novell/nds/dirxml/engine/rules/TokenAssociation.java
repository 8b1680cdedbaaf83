/*
 * Token that expands to the association value XdsUtil reads from the context element, for either
 * value of nodesetContext.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

//=============================================================================
// Class: TokenAssociation
//=============================================================================

class TokenAssociation extends Token
{
    TokenAssociation(Element element,
		RuleStaticContext staticContext,
		boolean nodesetContext)
		throws VRDException
	{
		super(element, staticContext, nodesetContext);
	}

	/**
	 * nodesetContext is not consulted here.
	 */
	Object expand(Element context, RuleDynamicContext dynamicContext)
	{
		return XdsUtil.getAssociationValue(context);
	}
} // class TokenAssociation
