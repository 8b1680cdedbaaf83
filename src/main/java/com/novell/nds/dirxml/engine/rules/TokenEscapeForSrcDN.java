/*
 * Evaluates its child argument to a string and quotes it with XdsDN.quote against the source DN
 * delimiters. The Arg is built once in the constructor and evaluated again for each input.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

class TokenEscapeForSrcDN extends Token
{
	private Arg arg;

	//--------------------------------------------------------------------------------------
	// TokenEscapeForSrcDN

	TokenEscapeForSrcDN(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the arg for later evaluation.

		arg = new Arg(e, ctx);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		// Any result type from the argument, including a nodeset, is flattened with toString
		// before quoting.
		return XdsDN.quote(arg.evaluate(input, ctx).toString(), staticContext.srcDelims);
	}
}
