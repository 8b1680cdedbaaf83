/*
 * Evaluates its child argument to a string and returns it lowered through
 * StringUtil.toLowerCaseChars. The Arg is built once in the constructor and evaluated again
 * against each input.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.StringUtil;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenLowerCase extends Token
{
	private Arg arg;

	//--------------------------------------------------------------------------------------
	// TokenLowerCase

	TokenLowerCase(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the arg.  We will need it at expand time.

		arg = new Arg(e, ctx);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		// A non-string argument result, such as a nodeset, is flattened with toString before
		// lowering.
		return StringUtil.toLowerCaseChars(arg.evaluate(input, ctx).toString());
	}
}
