package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

/**
 * Returns the operation's dest-dn, optionally cut to a fragment or rewritten with source
 * delimiters.
 */
class TokenDestDN extends Token
{
	private boolean convert;
	private int start;
	private int length;

	//--------------------------------------------------------------------------------------
	// TokenDestDN

	TokenDestDN(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the parms we will need at expand time.

		convert = RuleUtil.getAttrBoolean(e, "convert", false);
		start = RuleUtil.getAttrInt(e, "start", 0);
		// A length of -1 means all remaining components from start.
		length = RuleUtil.getAttrInt(e, "length", -1);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		String destDN = input.getAttributeNS(null, "dest-dn");

		// Return the plain DN if no conversions need to happen.

		if ((convert == false) && (start == 0) && (length == -1))
		{
			return destDN;
		}

		// Parse the DN and get the requested fragment using the proper delimiters.

		XdsDN dn = RuleUtil.parseDN(destDN, staticContext.destDelims);

		char[] fragDelims;
		// The DN is always parsed with destination delimiters; convert only changes the delimiters
		// used to write the result.
		fragDelims = convert ? staticContext.srcDelims : staticContext.destDelims;

		String dnFrag = dn.getDNFragment(fragDelims, start, length, true);
		return dnFrag;
	}
}
