/*
 * Expands to a global configuration value, looked up in the static context's gcvDefs by the name
 * attribute cached at construction. An unknown name yields an empty string rather than null.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

import org.w3c.dom.Element;

class TokenGlobalVariable extends Token
{
	private String name;

	//--------------------------------------------------------------------------------------
	// TokenGlobalVariable

	TokenGlobalVariable(Element e, RuleStaticContext ctx, boolean nsc)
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
		// The lookup runs on every expand, against the gcvDefs of the static context the token was
		// built with.
		GCValue gcv = staticContext.gcvDefs.getValue(name);

		if (gcv != null)
		{
			return gcv.getValue();
		}

		return "";
	}
}
