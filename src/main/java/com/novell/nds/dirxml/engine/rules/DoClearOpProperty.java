package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.OperationData;
import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.Element;

/**
 *	Do-Clear-Operation-Property rule command.
 */
class DoClearOpProperty extends Action
{
	private Arg arg = null;
	private String	name;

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
	protected DoClearOpProperty(Element elem, RuleStaticContext staticContext)
			throws VRDException {
		super(elem,staticContext);

		//	Just save the name string.
		name = RuleUtil.getAttrString(elem,"name",null);
	}

	/**
	 *	Apply the action.
	 *
	 *	@param xdsDoc	The XDS input document.
	 *	@param dynamicContext	Context maintained across actions.
	 *	@return	Whether this apply() has ended the rule (false).
	 *	@exception VRDException if there was a problem on apply().
	 */
	boolean apply(Element xdsDoc, RuleDynamicContext dynamicContext)
			throws VRDException
	{
		// Get/create the operation data element
		Element eOp = (new OperationData(xdsDoc)).getOpData();
		// The operation-data element is created on demand, so removing a property may leave an
		// empty operation-data element behind.
		if (eOp == null) {
			eOp = xdsDoc.getOwnerDocument().createElementNS(null,"operation-data");
			xdsDoc.appendChild(eOp);
		}
		// Remove the property
		eOp.removeAttributeNS(null,name);
		return false;
	}
}
