package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 *	Break Rule command.
 */
class DoBreak extends Action
{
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
	protected DoBreak(Element elem, RuleStaticContext staticContext) throws VRDException {
		super(elem,staticContext);
	}

	/**
	 *	Apply the action.
	 *
	 *	@param xdsDoc	The XDS input document.
	 *	@param dynamicContext	Context maintained across actions.
	 *	@return	Whether this apply() has ended the rule (true).
	 *	@exception VRDException if there was a problem on apply().
	 */
	boolean apply(Element xdsDoc, RuleDynamicContext dynamicContext) throws VRDException {
		// Always true, which ends the rule at this action.
		return true;
	}
}
