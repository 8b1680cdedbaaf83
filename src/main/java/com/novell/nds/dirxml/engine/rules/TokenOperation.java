/*
 * Expands to the DOM node name of the input operation element, prefix included if it has one.
 * Beyond the base Token setup, no attributes or arguments are read.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenOperation extends Token
{
	//--------------------------------------------------------------------------------------
	// TokenOperation

	TokenOperation(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		return input.getNodeName();
	}
}
