/*
 * Expands to the child text of the first password element under the input operation, looked up
 * with no namespace. When no such child exists, it returns an empty string.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

class TokenPassword extends Token
{
	//--------------------------------------------------------------------------------------
	// TokenPassword

	TokenPassword(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx)
	{
		Element pw = XdsUtil.getFirstChildElementByTagNameNS(input, null, "password");
		if (pw != null)
		{
			return XdsUtil.getChildText(pw);
		}

		return "";
	}
}
