/*
 * Expands to the object stored under the name attribute in the dynamic context's local variables
 * map. The result may be any stored type, not only a string.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenLocalVariable extends Token
{
	private String name;

	//--------------------------------------------------------------------------------------
	// TokenLocalVariable

	TokenLocalVariable(Element e, RuleStaticContext ctx, boolean nsc)
		throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the name attribute.

		name = RuleUtil.getAttrString(e, "name", null);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		Object o = ctx.localVariables.get(name);

		// A missing variable, or one mapped to null, becomes an empty string, so this method never
		// returns null.
		if (o == null)
		{
			return "";
		}
		else
		{
			return o;
		}
	}
}
