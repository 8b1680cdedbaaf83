/*
 * Expands to the input element's src-dn, either as the raw attribute text or as a fragment chosen
 * by start and length. With convert set, the DN comes from RuleUtil.getSrcDN and the fragment is
 * written with the destination delimiters instead of the source ones.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

class TokenSrcDN extends Token {

    private boolean convert;
    private int start;
    private int length;


    TokenSrcDN (Element node, RuleStaticContext sc, boolean legacy)
	throws VRDException {
	super (node, sc, legacy);

	convert = RuleUtil.getAttrBoolean (node, "convert", false);
	start = RuleUtil.getAttrInt (node, "start", 0);
	length = RuleUtil.getAttrInt (node, "length", -1);
    }


    Object expand (Element input, RuleDynamicContext dc)
	throws VRDException {

	XdsDN srcDN;
	String srcDNText;
	if (convert) {
	    srcDN = RuleUtil.getSrcDN (input, staticContext);
	} else {
	    srcDNText = input.getAttributeNS (null, "src-dn");
	    // With the default start 0 and length -1 and no conversion, the attribute text is returned
	    // without parsing.
	    if (start == 0 && length == -1) {
		return srcDNText;
	    }
	    srcDN = RuleUtil.parseDN (srcDNText, staticContext.srcDelims);
	}

	return (srcDN.getDNFragment (convert ? staticContext.destDelims :
	    staticContext.srcDelims, start, length, true));
    }
}
