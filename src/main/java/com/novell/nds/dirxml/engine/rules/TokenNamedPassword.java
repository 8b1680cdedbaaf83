/*
 * Expands to a named password fetched from the ConfigAbstraction stored under the thread-group
 * variable registry, keyed by the name attribute cached at construction. Every failure path ends
 * in an empty string.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.ConfigAbstraction;
import com.novell.nds.dirxml.engine.ThreadGroupVars;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenNamedPassword extends Token
{
	private String name;

	//--------------------------------------------------------------------------------------
	// TokenNamedPassword

	TokenNamedPassword(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		// Get and cache the name attribute.

		name = RuleUtil.getAttrString(e, "name", null);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		String pw = null;

		// Get the named password.

		ConfigAbstraction reg = (ConfigAbstraction)ThreadGroupVars.get("registry");
		// Without a registry for this thread group no lookup can be made, so control falls through
		// to the empty result.
		if (reg != null)
		{
			try
			{
				// A VRDException from the lookup is caught and ignored and leaves pw null. A
				// failed lookup and an unknown name therefore both yield an empty string.
				pw = reg.getNamedPassword(name);
			}
			catch (VRDException e)
			{
			}

			if (pw != null)
			{
				return pw;
			}
		}

		return "";
	}
}
