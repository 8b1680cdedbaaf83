/*
 * Expands to the result of getRDN on the input's src-dn, using a component count taken from the
 * dynamic context. With convert set, the DN comes from RuleUtil.getSrcDN and is written with
 * destination delimiters; otherwise it is parsed and written with source delimiters.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

class TokenUnmatchedSrcDN extends Token {

    private boolean convert;


    TokenUnmatchedSrcDN (
	Element node, RuleStaticContext sc, boolean legacy)
	throws VRDException {

	super (node, sc, legacy);

	convert = RuleUtil.getAttrBoolean (node, "convert", false);
    }


    Object expand (Element input, RuleDynamicContext dc)
	throws VRDException {

	XdsDN srcDN;
	if (convert) {
	    srcDN = RuleUtil.getSrcDN (input, staticContext);
	}
	else {
	    String dn = input.getAttributeNS (null, "src-dn");
	    srcDN = RuleUtil.parseDN (dn, staticContext.srcDelims);
	}

	int componentCount = dc.unmatchedSrcDnComponentCount;
	// A count of -1 in the dynamic context means none was recorded, so the DN's own component
	// count is used.
	if (componentCount == -1) {
	    componentCount = srcDN.getComponentCount ();
	}

	return (srcDN.getRDN (
	    convert ? staticContext.destDelims : staticContext.srcDelims, componentCount));
    }

}
