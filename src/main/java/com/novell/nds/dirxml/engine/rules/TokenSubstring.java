/*
 * Evaluates its single argument to a string and returns the part that StringUtil.substring selects
 * with the start and length attributes, which default to 0 and -1 when absent.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.StringUtil;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenSubstring extends Token {

    private Arg arg;
    private int start;
    private int length;


    TokenSubstring (Element node, RuleStaticContext sc, boolean legacy)
	throws VRDException {
	super (node, sc, legacy);

	arg = new Arg (node, sc);
	start = RuleUtil.getAttrInt (node, "start", 0);
	length = RuleUtil.getAttrInt (node, "length", -1);
    }


    Object expand (Element input, RuleDynamicContext dc)
	throws VRDException
    {

	String value = arg.evaluate (input, dc).toString ();

	return (StringUtil.substring (value, start, length));
    }

}
