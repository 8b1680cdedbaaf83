package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 * Delete-src-object Action. <code>
 * <!ELEMENT delete-src-object (arg-dn | arg-association)?>
 * <!ATTLIST  delete-src-object
 *    class-name CDATA  #IMPLIED
 * ></code>
 *
 * @see DoDeleteDestObject
 */
class DoDeleteSrcObject extends DoDeleteDestObject
{
	/**
	 * All behaviour comes from the parent class; the instanceof test there makes it act on the
	 * source side.
	 */
	protected DoDeleteSrcObject ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );
	}
}
