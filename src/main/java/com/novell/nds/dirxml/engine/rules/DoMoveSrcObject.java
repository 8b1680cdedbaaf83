package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Move-src-object Action. <code>
 * <!ELEMENT move-src-object ((arg-dn | arg-association)?, (arg-dn | arg-association))>
 * <!ATTLIST  move-src-object 
 *    class-name CDATA  #IMPLIED
 * ></code>
 * 
 * @see DoMoveDestObject
 */
class DoMoveSrcObject extends DoMoveDestObject
{
	/**
	 * All behaviour comes from the parent class; the instanceof test there makes it act on the
	 * source side.
	 */
	protected DoMoveSrcObject ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );
	}
}
