/*
 * Expands to the name part of the input element's dest-dn attribute. The DN is parsed with the
 * destination delimiters from the static context, and the same delimiters render the name.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

class TokenDestName extends Token
{
	//--------------------------------------------------------------------------------------
	// TokenDestName

	TokenDestName(Element e, RuleStaticContext ctx, boolean nsc)
		throws VRDException
	{
		super(e, ctx, nsc);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		// An absent dest-dn attribute reaches parseDN as the empty string that getAttributeNS
		// returns.
		XdsDN dn = RuleUtil.parseDN(
			input.getAttributeNS(null, "dest-dn"),
			staticContext.destDelims);

		return dn.getName(staticContext.destDelims);
	}
}
