/*
 * Converts a DN string between the formats slash, qualified-slash, dot, qualified-dot and ldap.
 * convert gets both delimiter sets from getDelims. When needed, it resolves an unqualified name
 * through a local directory context, then reparses the name with XdsDN, strips the tree name and
 * writes it with the target delimiters.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.driver.DNConverter;
import com.novell.nds.dirxml.engine.DirXML;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.NdsConstants;
import com.novell.nds.dirxml.util.XdsDN;

import novell.jclient.JCContext;
import novell.jclient.JClient;

class DNConverterImpl
	implements DNConverter, RuleConstants
{
	/**
	 * Never throws: any failure, including an unknown format, yields dnString. If the failure
	 * comes after the lookup has replaced dnString, the standardized value is returned rather than
	 * the input.
	 */
	public String convert(String dnString, String fromFormat, String toFormat)
	{
		try {
		boolean[] fromQualified = new boolean[1];
		boolean[] toQualified = new boolean[1];
		char[] fromDelims = getDelims(fromFormat, fromQualified);
		char[] toDelims = getDelims(toFormat, toQualified);
// if the from dn is unqualified and the to dn is qualified, the from dn is
// resolved through the local directory to get its qualified form

		if (toQualified[0] && !fromQualified[0] && !DirXML.isExternal()) {
			String wild = "10.\\+=*'";
			JCContext nds = MiscDS.createLocalContext();
			try {
				nds.nameToID(1,
						new XdsDN(dnString, fromDelims).getDN(NdsConstants.SLASH_DELIMS_ARRAY));
				nds.setBaseDN(null, wild);
				dnString = nds.standardizeDN(
					JClient.getEntryInfo(nds, 8192).getEntryDN().toString(),
					null);
				// The standardized name is parsed with the same delimiters passed to setBaseDN,
				// not with the caller's from format.
				fromDelims = wild.toCharArray();
			} finally {
				// Freed in finally so the context is released even when the lookup throws.
				nds.free();
			}
		}

		XdsDN tree = new XdsDN(dnString, fromDelims);
		tree.removeTreeName();
		return tree.getDN(toDelims);
		} catch (Throwable t) {
			return dnString;
		}
	}

	/**
	 * Maps a format name to its delimiter characters and reports through canTreeName[0] whether
	 * the format is qualified; only qualified-slash, qualified-dot and ldap set it. A null format
	 * throws NullPointerException, which convert also absorbs.
	 */
	static char[] getDelims(String format, boolean[] canTreeName)
		throws IllegalArgumentException
	{
		canTreeName[0] = false;
		String delims;
		if (format.equals("slash"))
			delims = "00.\\+=*'";
		else if (format.equals("qualified-slash")) {
			delims = "10.\\+=*'";
			canTreeName[0] = true;
		} else if (format.equals("dot")) {
			delims = "00..+=*\\";
		} else if (format.equals("qualified-dot")) {
			delims = "10..+=*\\";
			canTreeName[0] = true;
		} else if (format.equals("ldap")) {
			delims = "10,,+=*\\\r<>#;\"";
			canTreeName[0] = true;
		} else
			throw new IllegalArgumentException(
				"Invalid DN format specifier: " + format);
		return delims.toCharArray();
	}
}
