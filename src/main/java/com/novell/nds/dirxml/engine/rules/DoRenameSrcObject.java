/*
 * Adds no code; DoRenameDestObject.apply detects this subclass, reads src-dn and marks the rename
 * direct src.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

class DoRenameSrcObject extends DoRenameDestObject
{
	protected DoRenameSrcObject(Element e, RuleStaticContext ruleContext) 
		throws VRDException 
	{
		super(e, ruleContext);
	}
}
