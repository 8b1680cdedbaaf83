/*
 * Converts a DN produced by its child argument from one DN syntax to another and can return a
 * slice of its components. The constructor resolves src-dn-format and dest-dn-format to indices
 * into DN_FORMAT_TABLE, defaulting to the rule's own source and destination formats. For the
 * custom format it reads and validates a delimiter string. At expand time getDelims maps each
 * index to a delimiter array; the argument is parsed with the source delimiters, and getDNFragment
 * renders the start/length fragment with the destination delimiters.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

class TokenParseDN extends Token
{
	private Arg arg;

	private int start;
	private int length;

	private int srcFormat;
	private int destFormat;

	private char[] customSrcDelims = null;
	private char[] customDestDelims = null;

	// Format indices for the rule's own source and destination DN formats.

	private static final int SRC_FORM = 6;
	private static final int DEST_FORM = 7;

	/**
	 * getAttrIndex returns positions in this array, so index 5 must stay custom and indices 6 and
	 * 7 must match SRC_FORM and DEST_FORM.
	 */
	private static final String [] DN_FORMAT_TABLE = {
		"slash",
		"qualified-slash",
		"dot",
		"qualified-dot",
		"ldap",
		"custom",
		"src-dn",
		"dest-dn"
	};

	//--------------------------------------------------------------------------------------
	// TokenParseDN

	TokenParseDN(Element e, RuleStaticContext ctx, boolean nsc)
		throws VRDException
	{
		super(e, ctx, nsc);

		// Cache the args.

		arg = new Arg(e, ctx);

		// The defaults 0 and -1 are the same pair TokenDestDN treats as needing no fragment
		// selection, and they are passed unchanged to getDNFragment.
		start = RuleUtil.getAttrInt(e, "start", 0);
		length = RuleUtil.getAttrInt(e, "length", -1);

		srcFormat = RuleUtil.getAttrIndex(e, "src-dn-format", SRC_FORM, DN_FORMAT_TABLE);
		destFormat = RuleUtil.getAttrIndex(e, "dest-dn-format", DEST_FORM, DN_FORMAT_TABLE);

		// Index 5 is the "custom" format.

		if (srcFormat == 5)
		{
			// Only the custom format reads a delimiter attribute. Its characters are checked by
			// XdsDN.validateDelims here, so a bad set fails in the constructor rather than on each
			// expand.
			String delimStr = RuleUtil.getAttrString(e, "src-dn-delims", null);
			customSrcDelims = delimStr.toCharArray();
			if (XdsDN.validateDelims(customSrcDelims) == false)
			{
				throw new VRDException(9128,
					RuleUtil.getNodeLocation(e), delimStr, "src-dn-delims", e.getNodeName());
			}
		}

		if (destFormat == 5)
		{
			String delimStr = RuleUtil.getAttrString(e, "dest-dn-delims", null);
			customDestDelims = delimStr.toCharArray();
			if (XdsDN.validateDelims(customDestDelims) == false)
			{
				throw new VRDException(9128,
					RuleUtil.getNodeLocation(e), delimStr, "dest-dn-delims", e.getNodeName());
			}
		}
	}

	//--------------------------------------------------------------------------------------
	// getDelims

	private char[] getDelims(int format, char[] customDelims)
	{
		switch (format)
		{
			case 5:
				// customDelims is non-null here, because the constructor filled it for whichever
				// side chose format 5 and expand passes the matching pair.
				return customDelims;

			case SRC_FORM:
				return staticContext.srcDelims;

			case DEST_FORM:
				return staticContext.destDelims;

			// Formats 0 to 4 get their delimiters from XdsDN.getDelims by index, which relies on
			// XdsDN using the same numbering as DN_FORMAT_TABLE.
			default:
				return XdsDN.getDelims(format).toCharArray();
		}
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		// For example, with src-dn-format dot and dest-dn-format ldap, the delimiters from
		// getDelims(2) parse the text and those from getDelims(4) render the result.
		String dn = arg.evaluate(input, ctx).toString();
		return RuleUtil.parseDN(dn,
			getDelims(srcFormat, customSrcDelims)).
			getDNFragment(getDelims(destFormat, customDestDelims), start, length, true);
	}
}
