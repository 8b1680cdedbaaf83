/*
 * Evaluates its argument to a string and returns it upper-cased by StringUtil.toUpperCaseChars;
 * the third constructor parameter goes to Token unchanged.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.StringUtil;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class TokenUpperCase extends Token {

    private Arg arg;


    TokenUpperCase (
	Element node, RuleStaticContext sc, boolean fromSource) throws VRDException {
	super (node, sc, fromSource);

	arg = new Arg (node, sc);
    }


    Object expand (
	Element input, RuleDynamicContext dc) throws VRDException {

	String value = arg.evaluate (input, dc).toString ();

	return (StringUtil.toUpperCaseChars (value));
    }

}
