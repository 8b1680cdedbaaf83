package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 *	ClearDestAttr rule command.
 */
class DoClearDestAttrValue extends DoAddDestAttrValue
{
	/**
	 * These fields hide the inherited ones of the same name, while the inherited code reads and
	 * writes the superclass fields.
	 */
	protected String name;			///< name attribute, if any
	protected String className;		///< Class-Name attribute, if any

	protected Arg argDN = null;			///< Arg-Dn arg, if any
	protected Arg argAssociation = null;	///< Arg-Association arg, if any

	/**
	 *	Constructor -- save args list and any configuration data
	 *	(All other information will need to be regenerated at runtime
	 *	to take into account various state information.)
	 *
	 *	@param elem	The XML Element for this action.
	 *	@param staticContext	The static context for this action.
	 *	@exception VRDException if there was a problem analyzing
	 *				the element.
	 */
	protected DoClearDestAttrValue(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		// false forbids any value arg, so only an optional target selector remains.
		super(elem,staticContext,false);

		// A baseFlags of 0 drops bit 1, the default add flag.
		baseFlags = 0;
		// needsClear makes the modify-attr carry remove-all-values with no sub-operation, since no
		// value exists.
		needsClear = true;
	}
}
