/*
 * Rule token that expands to the class-name attribute of the input operation element. If the
 * attribute is absent, getAttributeNS returns an empty string, so the result is never null.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenClassName extends Token
{
	//--------------------------------------------------------------------------------------
	// TokenClassName

	TokenClassName(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		// Return the value of the class-name attribute.

		return input.getAttributeNS(null, "class-name");
	}
}
