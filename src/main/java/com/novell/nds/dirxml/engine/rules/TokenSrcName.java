/*
 * Expands to the name part of the input element's src-dn, parsed with the source delimiters and
 * written with the destination delimiters.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.XdsDN;

import org.w3c.dom.Element;

class TokenSrcName extends Token {


    TokenSrcName (Element node, RuleStaticContext staticContext, boolean legacy)
	throws VRDException {
	super (node, staticContext, legacy);
    }


    Object expand (Element input, RuleDynamicContext dc)
	throws VRDException {

	String dn = input.getAttributeNS (null, "src-dn");

	XdsDN name = RuleUtil.parseDN (dn, staticContext.srcDelims);

	return (name.getName (staticContext.destDelims));
    }

}
