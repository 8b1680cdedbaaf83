/*
 * Returns fixed text read once from the token's element at construction; expand ignores both the
 * input and the dynamic context.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import org.w3c.dom.Element;

class TokenText extends Token {

    private String value;


    TokenText (Element node, RuleStaticContext s, boolean legacy)
	throws VRDException {
	super (node, s, legacy);

	value = XdsUtil.getNodeText (node);
    }


    Object expand (Element input, RuleDynamicContext d) {

	return (value);
    }
}
